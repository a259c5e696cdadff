package com.sun.tck.jc.internal;

import java.util.ArrayList;

/**
 * Supplies the generated source fragments for a base class per package: support code, imports, the
 * doTest wrapper and the first case number. The code fragments must be brace-wrapped blocks so
 * that the generated class compiles.
 */
public interface BaseClassDescriptor {

    /**
     * Get support code for base class.
     * @param packageName
     * @return the following style:
     *  {
     *      INSTR_Ins[2] = 0x02; INSTR_P1[2] = 0x00; INSTR_P2[2] = 0x00;
     *      INSTR_DATA[2] = new byte[]{2};
     *  }
     *
     * note, it must wrapped my braces in order to let the class file compiled.
     */
    public String getSupportCode(String packageName);
 
    /**
     * Get all imports for base class.
     * @param packageName
     * @return 
     *  import javacard.framework.Applet;
     *  import javacard.framework.APDU;
     *  import javacard.framework.ISO7816;
     *  import com.sun.javacard.cjck.coldload_install.TestMsg;
     */
    public ArrayList getImports(String packageName);

     /**
     * Get tests code for base class
     * @param packageName
     * @return a code as the folloowing:
     * {
     *     try {
     *         doTest();
     *     } catch (ISOException banExc) {
     *         ISOException thrown = (ISOException) banExc;
     *         short sw = thrown.getReason();
     *         if (sw < 0x6800 || sw > 0x6FFF) {
     *             commType = ALWAYSFAIL;
     *             throw new Exception(thrown.getMessage());
     *         }
     *     }
     * }
     */
    public String getDoTestCode(String packageName);

    /**
     * Get the first case number for the base class.
     * @param packageName
     * @return the start number for the base class.
     */
    public int getFirstCase(String packageName);


}
