package com.solberen.doamobile;

 public final class BuildConfig {

  public static final boolean DEBUG = false;
 }
