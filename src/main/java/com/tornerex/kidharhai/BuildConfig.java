package com.tornerex.kidharhai;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean(null);
}
