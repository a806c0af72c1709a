/*
 * Returns the storage state string that Environment reports for the given path.
 */
package com.normezo.SupportLibrary.support.v4.os;

import android.os.Environment;

import java.io.File;

class EnvironmentCompatKitKat {
  public static String getStorageState(File path) {
    return Environment.getStorageState(path);
  }
}
