/*
 * Uninstantiable static utility whose two accessors return constants: null and -1.
 */
package uicc.system;

public final class UICCPlatform {
    private UICCPlatform() { }
    public static byte[] getTheVolatileByteArray() {
        return null;
    }
    public static short getWearLevelIndex() {
        return (short) -1;
    }
}
