package com.mm.chat.app;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
