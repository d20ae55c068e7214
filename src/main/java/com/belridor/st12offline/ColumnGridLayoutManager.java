package com.belridor.st12offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that, when adaptive columns are on, raises the span count so each column
 * stays close to the width it would have at the default span across the full screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
  protected int spanCount;
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);


  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView;

    public SpanCountUpdater(RecyclerView rv)
    {
      recyclerView = rv;
    }

    /**
     * Removes itself first so each registration recomputes the span only once.
     */
    @Override
    @SuppressWarnings("deprecation")
    public final void onGlobalLayout()
    {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
      {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
      else
      {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
    }
  }

  public ColumnGridLayoutManager(Context context, int spanCount)
  {
    super(context, spanCount);
  }


  /**
   * defaultSpanCount must be positive because it divides the screen width. The search tries
   * defaultSpanCount up to defaultSpanCount + 8, stops at the first worse difference and keeps the
   * smaller span on ties. Example: screen 1080, default 3 gives a target of 360. With a view width
   * of 1600, the differences are 3→173, 4→40, 5→40 and 6→94, so the search stops and returns 4.
   */
  protected final int computeSpanCount(int defaultSpanCount)
  {
    RecyclerView rv = recyclerViewRef.get();

    if (rv == null)
    {
      return defaultSpanCount;
    }

    // Each call made before the first layout adds another one-shot listener.
    if (rv.getWidth() == 0)
    {
      // The view has no width yet. Setup a callback to recompute the spans after layout.
      rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));

      // return the original span count, in case we need to keep it as-is
      return defaultSpanCount;
    }

    Context ctx = rv.getContext();

    if (DisplayUtils.useAdaptiveColumns(ctx))
    {
      int totalWidth = rv.getWidth();

      int targetColumnWidth = DisplayUtils.getScreenWidth(ctx) / defaultSpanCount;

      int testSpan = defaultSpanCount;
      int optimalSpan = testSpan;
      int lastDifference = Integer.MAX_VALUE;

      // pick the span count whose column width comes closest to the target width
      for (int i = 0; i < 9; i++)
      {
        testSpan = defaultSpanCount + i;

        int difference = Math.abs(totalWidth / testSpan - targetColumnWidth);

        if (difference < lastDifference)
        {
          optimalSpan = testSpan;
          lastDifference = difference;
        }
        else
        {
          if (difference > lastDifference)
          {
            break;
          }
        }
      }

      return optimalSpan;
    }
    else
    {
      return defaultSpanCount;
    }
  }


  public void onAttachedToWindow(RecyclerView view)
  {
    super.onAttachedToWindow(view);

    recyclerViewRef = new WeakReference<RecyclerView>(view);
    super.setSpanCount(computeSpanCount(spanCount));
  }

  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
  {
    super.onDetachedFromWindow(view, recycler);

    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  public void setSpanCount(int spanCount)
  {
    super.setSpanCount(spanCount);
    // Kept so onAttachedToWindow and the deferred updater have a span count to start from. They
    // set their adapted span through super, so it does not replace this default.
    this.spanCount = spanCount;
  }
}
