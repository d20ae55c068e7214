/*
 * Checks two things through Robolectric on a 1080 by 1920 dp mdpi screen. First,
 * ColumnGridLayoutManager takes its column count from the laid-out width of the RecyclerView, not
 * from the span it was built with. Second, DetachingRecyclerView lets go of its adapter when it is
 * taken out of the window. Both tests build the same grid through showGrid, which idles the main
 * looper so layout has run before any size or span is read.
 */
package com.belridor.st12offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class ColumnGridLayoutManagerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own started activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A DetachingRecyclerView 1600 px wide, on a screen 1080 px wide, with a grid of span 3. */
    private DetachingRecyclerView showGrid() {
        DetachingRecyclerView rv = new DetachingRecyclerView(activity);
        rv.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 12; }
        });
        // The view is given 1600 px on a 1080 px mdpi screen, so the expected span of 4 differs
        // from the 3 that the screen width alone would give (1080 / 360).
        activity.setContentView(rv, new FrameLayout.LayoutParams(1600, 800));
        // Layout happens in work posted to the main looper, so the looper must be idled before
        // width or span are read.
        shadowOf(Looper.getMainLooper()).idle();
        return rv;
    }

    @Test
    public void adaptiveColumnsFollowTheViewWidthAsTheClassCommentSays() {
        DetachingRecyclerView rv = showGrid();

        assertEquals(1600, rv.getWidth());
        // target 1080 / 3 = 360: 1600/3 -> 173 off, 1600/4 -> 40, 1600/5 -> 40 (tie keeps 4), 1600/6 -> 94 stops
        assertEquals(4, ((ColumnGridLayoutManager) rv.getLayoutManager()).getSpanCount());

        // attached again, the span is still worked out from the default 3
        ((ViewGroup) rv.getParent()).removeView(rv);
        activity.setContentView(rv, new FrameLayout.LayoutParams(1600, 800));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((ColumnGridLayoutManager) rv.getLayoutManager()).getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenRemovedFromItsWindow() {
        DetachingRecyclerView rv = showGrid();
        assertNotNull(rv.getAdapter());

        ((ViewGroup) rv.getParent()).removeView(rv);

        // removeView alone, with no looper idle, is enough for the adapter to be gone.
        assertNull(rv.getAdapter());
    }
}
