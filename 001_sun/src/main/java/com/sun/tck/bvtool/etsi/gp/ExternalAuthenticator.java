/*
 * Builds the authentication answer a host sends after receiving the card's challenge data. Session
 * keys for encryption and MAC are derived from the static keys and a 16-bit counter taken from the
 * card's data. The host cryptogram and the command MAC are then computed over fixed-layout blocks,
 * and the resulting 21-byte command is returned.
 */
package com.sun.tck.bvtool.etsi.gp;

import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.tck.bvtool.security.KeyDescr;
import com.sun.tck.bvtool.security.KeyType;
import com.sun.tck.me.utils.Utils;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class ExternalAuthenticator {

	private byte[] s_enc;
	private byte[] c_mac;

	/**
	 * MAC made of single DES CBC with a zero IV over every block but the last, chained into triple
	 * DES over the last block. Data length is expected to be a multiple of 8, since the NoPadding
	 * ciphers reject other lengths.
	 */
	public static class CMac {

        Cipher des;
        Key trippleDesKey;

        public CMac(byte[] key) throws Exception{
            des = Cipher.getInstance("DES/CBC/NoPadding");

            byte[] iv = {0,0,0,0,0,0,0,0};
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
            des.init(Cipher.ENCRYPT_MODE, KeyType.createKeyForSignature("DES/CBC/NoPadding", key),paramSpec);
            trippleDesKey = KeyType.createKeyForSignature("DESede/CBC/NoPadding", key);
        }

        public byte[] sign(byte[] data)throws Exception{
            return sign(data,0,data.length);
        }

        /**
         * The 8 MAC bytes are written right after the signed range, so the array needs 8 spare
         * bytes there.
         */
        public void signApdu(byte[] data, int offset, int length)throws Exception{
            byte[] checksum = sign(data,offset,length);
            System.arraycopy(checksum, 0, data, offset + length, checksum.length);
        }

        // single DES over all blocks but the last one, triple DES over the last block
        public byte[] sign(byte[] data, int offset, int length)throws Exception{
            // doFinal leaves des reset to its zero IV, so the same instance serves each call.
            byte[] first = des.doFinal(data, offset, length - 8);
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(getTail(first));
            Cipher trippleDes = Cipher.getInstance("DESede/CBC/NoPadding");
            trippleDes.init(Cipher.ENCRYPT_MODE, trippleDesKey, paramSpec);
            return trippleDes.update(data, offset + length - 8, 8);
        }
	}


    /**
     * When c_mac is null, the encryption key also serves as the MAC key, in both constructors.
     */
    public ExternalAuthenticator(String s_enc, String c_mac){
		this(Utils.parse(s_enc), Utils.parse(c_mac==null?s_enc:c_mac));
	}

	public ExternalAuthenticator(byte[] s_enc, byte[] c_mac){
		this.s_enc = s_enc;
		this.c_mac = c_mac==null?s_enc:c_mac;
	}

	/**
	 * fromCard needs at least 20 bytes and hostChallenge at least 8. hostData is 3 blocks: 8 bytes
	 * of card data from offset 12, 8 bytes of host challenge, then 0x80 and zeros.
	 */
	public CommandAPDU createAnswer(byte[] hostChallenge, byte [] fromCard) throws Exception{
		byte[] data = new byte[16];
		data[0] = (byte)0x84; data[1] = (byte)0x82; data[2] = 0x00;	data[3] = 0x00; data[4] = (byte)16;
		byte[] hostData = new byte[24];

		System.arraycopy(fromCard, 12, hostData, 0, 8);
		System.arraycopy(hostChallenge, 0, hostData, 8, 8);

		hostData[16] = (byte)0x80;

		// Big-endian counter from fromCard[12..13]; for example bytes 00 2A give 42.
		int counter = (((fromCard[12] & 0xFF) << 8) | (fromCard[13] & 0xFF)) & 0xFFFF;

		KeyDescr key = new KeyDescr(KeyType.TRIPLE_DES_CBC, 1, getDerived(s_enc, 0x0182, counter));
        CMac macKey =  new CMac(getDerived(c_mac, 0x0101, counter));

        // The cryptogram is the last 8 bytes of the encrypted 24-byte block.
        byte[] cryptogtam = getTail(key.cipher.doFinal(hostData));
		System.arraycopy(cryptogtam, 0, data, 5, 8);
		// Byte 13 starts the padding that makes the 13 command bytes a 16-byte MAC input of two
		// blocks.
		data[13] = (byte)0x80;

        byte[] mac = macKey.sign(data);
        // The 13 command bytes plus the 8-byte MAC make 21 bytes, matching Lc 16 as cryptogram
        // plus MAC.
        byte[] apdu = new byte[21];
        System.arraycopy(data, 0, apdu, 0, 13);
        System.arraycopy(mac, 0, apdu, 13, 8);

        return new CommandAPDU(apdu);
	}

    static String password = "4041424344454647 48494A4B4C4D4E4F";

    public static void mainOld(String []args)throws Exception{
        ExternalAuthenticator test = new ExternalAuthenticator(password, password);
        test.createAnswer(Utils.parse("1122334455667788"),Utils.parse("00001048 2591b33c 2938ff02 00003d02 9c31c789 109159b6 9dd1e8f7"));
    }

    /**
     * Encrypts a 16-byte block of base, counter and 12 zeros under a two-key triple DES key; the
     * 16-byte result is the session key. For example, base 0x0182 with counter 42 starts 01 82 00
     * 2A.
     */
    private static byte[] getDerived(byte[] keyData, int base, int counter) throws GeneralSecurityException{
		byte[] data = new byte[16];
		data[0] = (byte)(base >> 8);
		data[1] = (byte)base;
		data[2] = (byte)(counter >> 8);
		data[3] = (byte)counter;

		KeyDescr key = new KeyDescr(KeyType.TRIPLE_DES_CBC_2_OF_3, 1, keyData);
        return key.cipher.doFinal(data);
    }
	/**
	 * Last 8 bytes of data, which needs at least 8 bytes.
	 */
	private static byte[] getTail(byte[] data){
		byte[] retVal = new byte[8];
		System.arraycopy(data, data.length - 8, retVal, 0, 8);
		return retVal;
	}

    private static String getTailString(byte[] data, int length){
        byte[] retVal = new byte[length];
        System.arraycopy(data, data.length - length, retVal, 0, length);
        return Utils.canonize(retVal);
    }

    /**
     * Builds a CMac only to exercise its constructor, then prints the last 8 bytes of a two-key
     * triple DES encryption of fixed data.
     */
    public static void main(String[] args) throws Exception {
        new CMac(Utils.parse("01 23 45 67 89 AB CD EF 10 02 76 FE DC BA 01 23"));

        KeyDescr key
                = new KeyDescr(KeyType.TRIPLE_DES_CBC_2_OF_3, 1, Utils.parse("112233445566778899AABBCCDDEEFF00"));
        String data = "0035150221001500000000000000000080E602001A0FA00000006203010A0101010301010100" +
                "0006EF04C60201110000";
        System.out.println(getTailString(key.cipher.doFinal(Utils.parse(data)), 8));

    }

}
