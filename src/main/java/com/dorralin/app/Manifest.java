/*
 * Declares the app's custom JPush message permission name as a string constant.
 */
package com.dorralin.app;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.dorralin.app.permission.JPUSH_MESSAGE";
  }
}
