package com.mivoza;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
