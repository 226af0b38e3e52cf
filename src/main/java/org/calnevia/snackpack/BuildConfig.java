package org.calnevia.snackpack;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
