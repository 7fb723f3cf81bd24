package com.raldadex.appmanager.security;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
