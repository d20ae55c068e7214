package com.belridor.st12offline;

import android.content.Context;

public class DisplayUtils
{
  /**
   * Whether grids adapt their column count to the width they are given (the app's bool resource).
   */
  public static boolean useAdaptiveColumns(Context context)
  {
    return context.getResources().getBoolean(R.bool.use_adaptive_columns);
  }

  /**
   * The display's width in pixels.
   */
  public static int getScreenWidth(Context context)
  {
    return context.getResources().getDisplayMetrics().widthPixels;
  }
}
