package com.welvavex.agmantra;

/**
 * Class that contains constants that can be used to enable/disable features
 * in the application.
 */
public final class AppFlags {

    /**
     * A compile-time constant false, so every check against it is fixed when the code is compiled.
     */
    public static final boolean ENABLED = false;
}
