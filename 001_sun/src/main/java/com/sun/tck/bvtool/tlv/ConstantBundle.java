package com.sun.tck.bvtool.tlv;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * Maps byte-sized constants to readable names for dumps; both lookup and registration use only the
 * low eight bits.
 */
public class ConstantBundle {

    private HashMap<Integer, String> map = new HashMap();

    private int mask = 0xff;

    /**
     * Keeps only the low byte, so 0x1D0 and 0xD0 share one entry.
     */
    private int createKey(int constant) {
        return constant & mask;
    }

    /**
     * Creates instance of this class which adds 'response requred' option
     */
    public ConstantBundle() {
        this(true, null);
    }

    /**
     * Creates instance of this class
     *
     * @param addRequired if <code>true</code>, the additional "response requred"
     *                    names are added.
     * @param cl          class to be enumerated. All final static int, short and byte fields
     *                    are imported in the map
     */
    public ConstantBundle(boolean addRequired, Class cl) {
        this.addRequired = addRequired;
        registerConstants(cl);
    }

    /**
     * Specifies whether names registered afterwards also get an entry for the
     * value with the '0x80' option (the response required option).
     *
     * @param addRequired
     */
    public void setAddRequired(boolean addRequired) {
        this.addRequired = addRequired;
    }

    /**
     * The initializer runs first, but both constructors assign this before any constant is
     * registered.
     */
    private boolean addRequired = true;

    /**
     * Never returns null: an unknown value falls back to bare hex, e.g. 0x5 gives "5".
     */
    public String find(int constant) {
        constant = createKey(constant);

        String retVal = map.get(new Integer(constant));
        if (retVal == null) {
            return Integer.toHexString(constant);
        }
        return retVal;
    }

    private boolean isNumber(Class type) {
        return (type.equals(Integer.TYPE) || (type.equals(Byte.TYPE)) || (type.equals(Short.TYPE)));
    }

    private void registerConstants(Class cl) {

        if (cl == null) {
            return;
        }
        Field[] flds = cl.getFields();
        for (Field f : flds) {
            int mod = f.getModifiers();
            Class type = f.getType();
            // getFields returns public fields only, so just public static final int, short and
            // byte fields are taken; a field whose getInt fails is skipped silently.
            if ((Modifier.isFinal(mod)) && (Modifier.isStatic(mod)) && isNumber(type)) {
                try {
                    register(f.getInt(null), f.getName());
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Registers the new name
     *
     * @param constant
     * @param name
     */
    public void register(int constant, String name) {
        constant = createKey(constant);
        String hex = Integer.toHexString(constant);
        map.put(new Integer(constant), name + "(0x" + hex + ")");
        if (addRequired) {
            // Also registers the same name with bit 0x80 set, e.g. 0x01 adds an entry at 0x81. A
            // later register of 0x81 overwrites it, and the reverse also holds.
            int req = constant | 0x80;
            map.put(new Integer(req), name + "(0x" + Integer.toHexString(req) + " response-required-bit" + ")");
        }
    }

}
