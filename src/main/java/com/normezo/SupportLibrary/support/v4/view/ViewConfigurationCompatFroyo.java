/*
 * Returns the scaled paging touch slop, in pixels, read from the given ViewConfiguration.
 */
package com.normezo.SupportLibrary.support.v4.view;

import android.view.ViewConfiguration;

class ViewConfigurationCompatFroyo {
  public static int getScaledPagingTouchSlop(ViewConfiguration config) {
    return config.getScaledPagingTouchSlop();
  }
}
