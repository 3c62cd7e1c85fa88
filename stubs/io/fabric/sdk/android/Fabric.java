package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (a crash-reporting service, not served by a registry): starts the kits it is
 * given, once each.
 */
public class Fabric {
    private static Fabric instance;
    private final Kit[] kits;
    private final boolean debuggable;

    private Fabric(Kit[] kits, boolean debuggable) {
        this.kits = kits;
        this.debuggable = debuggable;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Builder(context).kits(kits).build();
            for (Kit kit : kits) {
                kit.onStart();
            }
        }
        return instance;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public static class Builder {
        private Kit[] kits = new Kit[0];
        private boolean debuggable;

        /**
         * This stub ignores the context, even a null one; Fabric's Builder rejects a null context
         * with an IllegalArgumentException.
         */
        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(kits, debuggable);
        }
    }
}
