/*
 * Builds the EXTERNAL AUTHENTICATE command for a secure-channel handshake. Session keys are
 * derived from the static encryption and MAC keys and a 2-byte counter taken from the card's
 * response. The host cryptogram is computed with the encryption session key, and the command is
 * then MACed with the nested CMac class. The two main methods are standalone drivers that print
 * computed values.
 */
package com.sun.tck.bvtool.etsi.gp;

import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.tck.bvtool.etsi.security.KeyDescr;
import com.sun.tck.bvtool.etsi.security.KeyType;
import com.sun.tck.me.utils.Utils;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class should be used to create EXTERNAL AUTHENTICATE APDUs to get access
 * to the GlobalPlatform API.
 */
public class ExternalAuthenticator {
    private byte[] s_enc;
    private byte[] c_mac;

    /**
     * Retail-style MAC: a single-DES CBC pass over all blocks but the last, then a triple-DES CBC
     * pass over the last block, chained through its IV.
     */
    public static class CMac{
        Cipher des;
        Key trippleDesKey;

        public CMac(byte[] key) throws Exception{
            des = Cipher.getInstance("DES/CBC/NoPadding");

            byte[] iv = new byte[8]; //zero initialization
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
            des.init(Cipher.ENCRYPT_MODE, KeyType.createKeyForSignature("DES/CBC/NoPadding", key), paramSpec);

            trippleDesKey = KeyType.createKeyForSignature("DESede/CBC/NoPadding", key);
        }

        public byte[] sign(byte[] data) throws Exception {
            return sign(data,0,data.length);
        }

        /**
         * Writes the 8-byte MAC right after the signed range, so data needs 8 free bytes at
         * offset+length.
         */
        public void signApdu(byte[] data,int offset,int length)  throws Exception {
            byte[] checksum = sign(data,offset,length);
            System.arraycopy(checksum,0,data,offset+length,checksum.length);
        }

        /**
         * With NoPadding, length must be a multiple of 8 and at least 16, since the last DES
         * output block becomes the IV. The DES cipher is reinitialised to its zero IV by doFinal,
         * so the instance can sign repeatedly.
         */
        public byte[] sign(byte[] data,int offset,int length) throws Exception {
            //take all except last block we will use later as initial vector
            byte[] first = des.doFinal(data,offset,length-8);
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(getTail(first));

            Cipher trippleDes = Cipher.getInstance("DESede/CBC/NoPadding");
            trippleDes.init(Cipher.ENCRYPT_MODE, trippleDesKey, paramSpec);
            return trippleDes.update(data,offset+length-8,8);
        }
    }

    /**
     * Both keys are hex strings; a null MAC key reuses the encryption key.
     */
    public ExternalAuthenticator(String s_enc,String c_mac){ //all in hex
        this(Utils.parse(s_enc),Utils.parse(c_mac==null ? s_enc : c_mac));
    }


    public ExternalAuthenticator(byte[] s_enc,byte[] c_mac){
        this.s_enc = s_enc;
        this.c_mac = c_mac==null ? s_enc : c_mac;
    }


    /**
     * fromCard must hold at least 20 bytes: bytes 12–13 give the counter and 12–19 feed the
     * cryptogram. hostChallenge needs at least 8 bytes.
     */
    public CommandAPDU createAnswer(byte[] hostChallenge, byte[] fromCard) throws Exception {
        byte[] data = new byte[16];

        data[0] = (byte)0x84; // Class
        data[1] = (byte)0x82; // Instruction
        data[2] = (byte)0x00; // Parameter 1
        data[3] = (byte)0x00; // Parameter 2
        data[4] = (byte)16; // length of body
        //body is 8 bytes of cryptogram followed by 8 bytes of MAC

        byte[] hostData = new byte[24];
        System.arraycopy(fromCard, 12,hostData, 0, 8); //8 bytes from the card response
        System.arraycopy(hostChallenge,0,hostData,8,8); //8 bytes for host challenge
        hostData[16] = (byte)0x80; //1 byte for padding

        //create rest of the data:
        int counter = ((fromCard[12] << 8) | (fromCard[13] & 0xFF)) & 0xFFFF;
        KeyDescr key = new KeyDescr(KeyType.TRIPLE_DES_CBC,1,getDerived(s_enc,0x182,counter));
        CMac macKey = new CMac(getDerived(c_mac,0x101,counter));
        byte[] cryptogtam = getTail(key.cipher.doFinal(hostData));
        System.arraycopy(cryptogtam, 0, data, 5, 8); //set the cryptogtam.

        // The header and cryptogram fill 13 bytes, and 0x80 and two zeros pad them to 16 for the
        // MAC. The padding is not sent, since the APDU is 13 bytes plus the 8-byte MAC.
        data[13] = (byte)0x80; //Padding
        byte[] mac = macKey.sign(data);

        byte[] apdu = new byte[21];
        System.arraycopy(data, 0, apdu, 0, 13);
        System.arraycopy(mac, 0, apdu, 13,8);

        return new CommandAPDU(apdu);
     }

    static String password = "4041424344454647 48494A4B4C4D4E4F";

    public static void mainOld(String[] args) throws Exception{
        ExternalAuthenticator test = new ExternalAuthenticator(password,password);
        CommandAPDU auth = test.createAnswer(Utils.parse("1122334455667788"),
               Utils.parse("00001048 2591b33c 2938ff02 00003d02 9c31c789 109159b6 9dd1e8f7"));
        System.out.println("Returned: "+Utils.canonize(auth.getBytes()));
        System.out.println("Expected: 84820000106cabf34acfaa6ccbf3463ebd51ae8a55");
    }

    /**
     * The block is the 2-byte base, then the 2-byte counter, then 12 zeros. Encrypting it with the
     * static key gives the 16-byte session key, and the base sets which session key is produced.
     */
    private static byte[] getDerived(byte[] keyData, int base,int counter) throws GeneralSecurityException {
        byte[] data = new byte[16];
        data[0] = (byte)(base>>8);
        data[1] = (byte)(base);
        data[2] = (byte)(counter>>8);
        data[3] = (byte)(counter);
        KeyDescr key = new KeyDescr(KeyType.TRIPLE_DES_CBC_2_OF_3,1,keyData);
        return key.cipher.doFinal(data);
    }

    /**
     * Returns the last 8 bytes; data must be at least 8 bytes long.
     */
    private static byte[] getTail(byte[] data){
        byte[] retVal =new byte[8];
        System.arraycopy(data,data.length-8,retVal,0,8);
        return retVal;
    }

    private static String getTailString(byte[] data,int length){
        byte[] retVal =new byte[length];
        System.arraycopy(data,data.length-length,retVal,0,length);
        return Utils.canonize(retVal);
    }

    /**
     * Builds a CMac only to check key setup, then prints the last 8 bytes of a triple-DES CBC
     * encryption of a fixed block.
     */
    public static void main(String[] args) throws Exception {
        new CMac(Utils.parse("01 23 45 67 89 AB CD EF 10 02 76 FE DC BA 01 23"));
        KeyDescr key = new KeyDescr(KeyType.TRIPLE_DES_CBC_2_OF_3,1,Utils.parse("112233445566778899AABBCCDDEEFF00"));
        String data = "0035150221001500000000000000000080E602001A0FA00000006203010A01010103010101000006EF04C60201110000";
        System.out.println(getTailString(key.cipher.doFinal(Utils.parse(data)),8));
    }
}
