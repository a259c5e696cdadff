package com.sun.javacard.cjck.userinterface;

public class APDU {

    /**
     * Public and not copied, so callers and this object share one array.
     */
    public byte[] data;

    public APDU(byte[] data){
        this.data=data;
    }

    protected APDU(){
    }

    /**
     * @return the underlying byte array
     * */
    public byte[] getBytes(){
        return data;
    }

    /**
     * utility method, returns data.length (or 0 if data==null)
     * @return length of the underlying byte array
     * */
    public int getLength(){
        return data==null?0:data.length;
    }

    /**
     * utility method which returns a string with two hexdigits
     * @return String representation of the lowestorder 8 bits of b
     * */
    protected String byteToHexDigits(int b) {
        // Masking takes the low 8 bits, then a single digit is padded, e.g. 5 gives "05" and -1
        // gives "ff".
        String retVal=Integer.toHexString(0xff&b);
        return retVal.length()==2?retVal:"0"+retVal;
    }

    /**
     * utility method which returns a string with two hexdigits prepended with
     * "0x"
     * @return String representation of the lowestorder 8 bits of b
     * */
    protected String byteToHex(int b){
        String retVal=Integer.toHexString(0xff&b);
        return retVal.length()==2?"0x"+retVal:"0x0"+retVal;
    }
}
