/*
 * Asks the ViewGroup whether a child's accessibility event should be sent, and returns the group's
 * boolean answer unchanged.
 */
package com.normezo.SupportLibrary.support.v4.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

class ViewGroupCompatIcs {
  public static boolean onRequestSendAccessibilityEvent(
      ViewGroup group, View child, AccessibilityEvent event) {
      return group.onRequestSendAccessibilityEvent(child, event);
  }
}
