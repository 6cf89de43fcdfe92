// Stand-in for com.obdenix.kozhin_lib_k.class_library_k.Logger_k (kozhin_lib_k): writes enabled info/debug messages to the log (stdout) with the mod id.
package com.obdenix.kozhin_lib_k.class_library_k;

import net.minecraft.ChatFormatting;

public class Logger_k {
    private volatile boolean debug;
    private volatile boolean info = true;
    private volatile String modId = "?";

    public void setFlags(boolean debug, boolean info, String modId) {
        this.debug = debug;
        this.info = info;
        this.modId = modId;
    }

    public void SendToLoggerInfo(String message, ChatFormatting format) {
        if (info) System.out.println("[" + modId + "/INFO] " + message);
    }

    public void SendToLoggerDebug(String message, ChatFormatting format) {
        if (debug) System.out.println("[" + modId + "/DEBUG] " + message);
    }
}
