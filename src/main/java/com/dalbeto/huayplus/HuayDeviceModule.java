package com.dalbeto.huayplus;

import java.util.function.Consumer;

/**
 * Tells the host app that opened the staff hand-off how it ended: "expired", "logout" or
 * "closed".
 */
public final class HuayDeviceModule {
    private HuayDeviceModule() {}

    /** Handed in by the host; reasons are dropped while none is set. */
    public static volatile Consumer<String> host;

    static void emitStaff(String reason) {
        Consumer<String> h = host;
        if (h != null) h.accept(reason);
    }
}
