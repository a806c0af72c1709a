/*
 * Reports whether the device has a permanent menu key, as the given ViewConfiguration says.
 */
package com.normezo.SupportLibrary.support.v4.view;

import android.view.ViewConfiguration;

class ViewConfigurationCompatICS {
  static boolean hasPermanentMenuKey(ViewConfiguration config) {
    return config.hasPermanentMenuKey();
  }
}
