package org.syvivik.pcsms;

// DON NOT EDIT !
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
