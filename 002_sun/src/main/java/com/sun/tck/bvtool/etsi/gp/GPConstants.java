/*
 * Maps 16-bit status words to readable names through tables of (value, mask) entries. Each table
 * is searched in insertion order, and then its parent tables are searched depth-first in the order
 * given. The static getters create each table lazily once under the class lock. Install, load and
 * delete each extend the default table, and the TCK table extends install and delete.
 */
package com.sun.tck.bvtool.etsi.gp;

import java.util.ArrayList;

/**
 * GlobalPlatform 2.1.1 defines more specific return values in case of failed
 * method calls. This class is intended to be used to convert integer code
 * into human readable form.
 */
public class GPConstants {
    private static GPConstants
        defaultName, load, install, tck, delete;

    private static class Descr {
        /**
         * An entry matches a status word when the word ANDed with mask equals sw; a mask of 0xFFFF
         * means an exact match.
         */
        int sw,mask = 0xFFFF;
        String name;

        Descr(String name,int sw,int mask){
            this.name = name;
            this.sw = sw;
            this.mask = mask;
        }
    }

    private ArrayList<Descr> list = new ArrayList<Descr>();
    /**
     * Searched after this table's own entries, in array order; the default table has none.
     */
    private GPConstants[] parents;

    private GPConstants(GPConstants ... parents){
        this.parents = parents;
    }

    /**
     * Masks to 16 bits first, so a sign-extended int such as 0xFFFF9000 looks up 0x9000; unmatched
     * words yield "Unknown(0x...)".
     */
    public String findName(int sw){
        sw &= 0xFFFF;
        String name = findKnownName(sw);
        if (name!=null)
            return name;
        return "Unknown(0x"+Integer.toHexString(sw)+")";
    }

    // searches this table and then the parents; null if no entry matches
    private String findKnownName(int sw){
        for (Descr descr : list){
            // Example: 0x6C10 & 0xFF00 = 0x6C00 matches the "Wrong Le field" entry, and the name
            // gets the actual word appended.
            if ((descr.mask & sw)==descr.sw){
                return descr.name+"(0x"+Integer.toHexString(sw)+")";
            }
        }
        // The first parent wins: for the TCK table, install and its default parent are searched
        // before delete.
        for (GPConstants gp : parents){
            String name = gp.findKnownName(sw);
            if (name!=null)
                return name;
        }
        return null;
    }

    private void add(int sw,String name,int mask){
        list.add(new Descr(name,sw,mask));
    }

    private void add(int sw,String name){
        add(sw,name,0xFFFF);
    }

    /**
     * The getters share the class lock and getTck calls other getters while holding it, which is
     * allowed because the lock is reentrant.
     */
    public static synchronized GPConstants getDefault(){
        if (defaultName!=null) {
            return defaultName;
        }
        defaultName = new GPConstants(); //no parents
        // Order sets priority: 0x6400 hits the exact GP entry added here before the later 0xFF00
        // entry, which still catches words such as 0x6401.
        defaultName.add(0x9000,"ISO-7816-4 - SW OK");
        defaultName.add(0x6400,"GP 2.1.1 - No Specific Diagnosis");
        defaultName.add(0x6700,"GP 2.1.1 - Wrong length in Lc");
        defaultName.add(0x6881,"GP 2.1.1 - Logical channel not supported or is not active");
        defaultName.add(0x6982,"GP 2.1.1 - Security status not satisfied");
        defaultName.add(0x6985,"GP 2.1.1 - Conditions of use not satisfied");
        defaultName.add(0x6a86,"GP 2.1.1 - Incorrect P1 P2");
        defaultName.add(0x6d00,"GP 2.1.1 - Checking error: Invalid instruction");
        defaultName.add(0x6e00,"GP 2.1.1 - Checking error: Invalid class");


        // Masked entries match any SW2: 0x61xx maps here for every xx.
        defaultName.add(0x6100,
                "ISO-7816-4 - Normal Processing: SW2 encodes the number of data bytes still available",
                0xFF00);
        defaultName.add(0x6200,
                "ISO-7816-4 - Warning processing: State of non-volatile memory is unchanged.",
                0xFF00);
        defaultName.add(0x6300,
                "ISO-7816-4 - Warning processing: State of non-volatile memory has changed.",
                0xFF00);
        defaultName.add(0x6400,"ISO-7816-4 - Execution error: " +
                "State of non-volatile memory is unchanged",0xFF00);
        defaultName.add(0x6500,"ISO-7816-4 - Execution error: " +
                "State of non-volatile memory has changed",0xFF00);
        defaultName.add(0x6600,"ISO-7816-4 - Execution error: " +
                "Security-related issues",0xFF00);
        defaultName.add(0x6700,"ISO-7816-4 - Checking error: " +
                "Wrong length; no further indication");
        defaultName.add(0x6800,"ISO-7816-4 - Checking error: " +
                "Functions in CLA not supported",0xFF00);
        defaultName.add(0x6900,"ISO-7816-4 - Checking error: " +
                "Command not allowed",0xFF00);
        defaultName.add(0x6A00,"ISO-7816-4 - Checking error: " +
                "Wrong parameters P1-P2",0xFF00);
        defaultName.add(0x6B00,"ISO-7816-4 - Checking error: " +
                "Wrong parameters P1-P2");
        defaultName.add(0x6C00,"ISO-7816-4 - Checking error: " +
                "Wrong Le field; SW2 encodes the exact number of available data bytes",
                0xFF00);
        defaultName.add(0x6F00,"ISO-7816-4 - Checking error: " +
                "No precise diagnosis");
        
        return defaultName;
    }

    public static synchronized GPConstants getInstall(){
        if (install!=null) {
            return install;
        }
        install = new GPConstants(getDefault());

        install.add(0x6581,"GP 2.1.1 - Memory failure");
        install.add(0x6a88,"GP 2.1.1 - Referenced data not found");
        install.add(0x6a80,"GP 2.1.1 - Incorrect parameters in data field");
        install.add(0x6a84,"GP 2.1.1 - Not enough memory space");

        return install;
    }

    public static synchronized GPConstants getLoad(){
        if (load!=null) {
            return load;
        }
        load = new GPConstants(getDefault());

        load.add(0x6581,"GP 2.1.1 - Memory failure");
        load.add(0x6a84,"GP 2.1.1 - Not enough memory space");

        return load;
    }

    public static synchronized GPConstants getDelete(){
        if (delete!=null) {
            return delete;
        }
        delete = new GPConstants(getDefault());

        delete.add(0x6581,"GP 2.1.1 - Memory failure");
        delete.add(0x6a88,"GP 2.1.1 - Referenced data not found");
        delete.add(0x6a82,"GP 2.1.1 - Application not found");
        delete.add(0x6a80,"GP 2.1.1 - Incorrect values in command data");

        return delete;
    }

    public static synchronized GPConstants getTck(){
        if (tck!=null) {
            return tck;
        }
        // Parents are install then delete, so a code in both, such as 0x6581, takes the name from
        // install.
        tck = new GPConstants(getInstall(),getDelete());

        tck.add(0x9b00,"TCK - TestPassed");
        // The exact 0x9B00 entry above is added first, so only 0x9Bxx other than 0x9B00 reads as
        // TestFailed.
        tck.add(0x9b00,"TCK - TestFailed",0xFF00);
        tck.add(0x9c00,"TCK - TestUnexpectedError",0xFF00);

        return tck;
    }
}
