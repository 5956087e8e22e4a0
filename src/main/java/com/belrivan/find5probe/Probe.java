/*
 * Exposes three static native integer queries, backed by the find5probe library loaded when the
 * class initializes.
 */
package com.belrivan.find5probe;

public final class Probe {
    // Loads the native library that implements the methods below.
    static {
        System.loadLibrary("find5probe");
    }

    /**
     * Private constructor prevents instances; callers use only the static methods.
     */
    private Probe() {}

    public static native int nativeBits();
    public static native int nativeArchCode();
    public static native int nativeArchCode2();
}
