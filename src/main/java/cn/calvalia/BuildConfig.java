package cn.calvalia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
