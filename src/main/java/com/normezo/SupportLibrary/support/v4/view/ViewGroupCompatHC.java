/*
 * A static helper that cannot be instantiated, since its only constructor is private; it turns
 * motion event splitting across a ViewGroup's children on or off.
 */
package com.normezo.SupportLibrary.support.v4.view;

import android.view.ViewGroup;

class ViewGroupCompatHC {
  private ViewGroupCompatHC() {}

  public static void setMotionEventSplittingEnabled(ViewGroup group, boolean split) {
    group.setMotionEventSplittingEnabled(split);
  }
}
