// Stand-in for the reference kit's APDU script tool (the real one can't be had): one script
// command, by type: 1 powerup (no data), 2 powerdown (no data), 3 sleep (Integer milliseconds),
// 4 APDU (com.sun.javacard.apduio.Apdu), 5 comment (its text).
package com.sun.javacard.apdutool;

public class ScriptCommand {
    private final int type;
    private final Object data;

    ScriptCommand(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
