package com.example.scorepti;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
