package com.sun.tck.bvtool.gp;

import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.tck.bvtool.security.KeyDescr;
import com.sun.tck.bvtool.security.KeyType;
import com.sun.tck.me.utils.Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class contains the functionality to send ExternalAuthentication to card
 * manager. The result of this class is reply to initialize update.
 */

public class ExternalAuthenticator {

	 private byte []s_enc;
	 private byte []c_mac;


	 public static class CMac {
		 javax.crypto.Cipher des;
		 java.security.Key trippleDesKey;

		 public CMac(byte []key) throws Exception  {
	            des = Cipher.getInstance("DES/CBC/NoPadding");
                            byte iv[] = new byte[] { 0, 0, 0 , 0, 0, 0, 0, 0 };
	                javax.crypto.spec.IvParameterSpec paramSpec = new IvParameterSpec(iv);
	            des.init(Cipher.ENCRYPT_MODE, KeyType.createKeyForSignature("DES/CBC/NoPadding", key), paramSpec);
	            trippleDesKey = KeyType.createKeyForSignature("DESede/CBC/NoPadding", key);
		 }

		 public byte[] sign(byte data[]) throws Exception {
		     return sign(data,0,data.length);
		 }
		 public void signApdu(byte data[], int offset, int length) throws Exception {
		     byte []checksum = sign(data,offset,length);
		     // The 8-byte MAC is written right after the signed range, so data needs 8 free bytes
		     // past offset+length.
		     System.arraycopy(checksum,0,data,offset+length,checksum.length);
		 }
		 public byte[] sign(byte data[], int offset, int length) throws Exception {
		     // Length must be a multiple of 8 and at least 16. All but the last block go through
		     // single DES CBC from a zero IV, and doFinal resets it for the next call.
		     byte []first  = des.doFinal(data,offset,length-8);

	            // The last block is encrypted with triple DES, chained from the final single-DES
	            // block.
	            javax.crypto.spec.IvParameterSpec paramSpec = new IvParameterSpec(getTail(first));
	            Cipher trippleDes = Cipher.getInstance("DESede/CBC/NoPadding");
	            trippleDes.init(Cipher.ENCRYPT_MODE, trippleDesKey,paramSpec);
	            byte []second = trippleDes.update(data,offset+length-8,8);
	            return second;
		 }
	 }


	 public ExternalAuthenticator(String s_enc, String c_mac) {
	  this( Utils.parse(s_enc),Utils.parse(c_mac == null ? s_enc : c_mac));
	 }

	 /**
	  *
	  * @param s_enc - the key for encryption
	  * @param c_mac - the key for mac
	  */
	 public ExternalAuthenticator(
	   byte []s_enc,
	   byte []c_mac
	 ) {
	     this.s_enc = s_enc;
	     // A null MAC key falls back to the encryption key.
	     this.c_mac = c_mac == null ? s_enc : c_mac;
	 }

	 /**
	  *
	  * @param hostChallenge the challenge generated on host.
	  * @param fromCard the answer on initialize update that was recieved from card manager.
	  * @return the result of this class is reply to initialize update.
	  * @throws java.lang.Exception if corresponding encryption is failed
	  */
	 public CommandAPDU createAnswer(
	  byte []hostChallenge,
	  byte []fromCard) throws Exception {
	     byte data[] = new byte[16];
	     data[0] = (byte)0x84;
	     data[1] = (byte)0x82;
	     data[2] = (byte)0;
	     data[3] = (byte)0;
	     data[4] = 16;
	     byte []host = new byte[24];
	     // The derivation data is the card challenge (fromCard bytes 12..19) followed by the host
	     // challenge. Byte 16 starts the padding, and the remaining bytes stay zero to fill three
	     // 8-byte blocks.
	     System.arraycopy(fromCard,12,host,0,8);
	     System.arraycopy(hostChallenge,0,host,8,8);
	     host[16] = (byte)0x80;

	     // Bytes 12..13 of the card reply are read as a big-endian counter, e.g. 0x00,0x2A gives
	     // 42.
	     int counter = (int)(((fromCard[12] & 0xff) << 8) | (fromCard[13] & 0xff))&0xffff;

	     // ENCRYPT THE HOST AND CARD CHALLENGES USING TRIPPLE DES IN CBC MODE
	     KeyDescr key = new KeyDescr(KeyType.TRIPLE_DES_CBC,1,getDerived(s_enc,(int)0x0182,counter));
	     CMac macKey = new CMac(getDerived(c_mac,(int)0x0101,counter));
	     // The cryptogram is the last 8 bytes of the CBC result.
	     byte []cryptogtam = getTail(key.cipher.doFinal(host));

	     System.arraycopy(cryptogtam,0,data,5,8);
	     // The 5-byte header plus the 8-byte cryptogram are padded with 0x80 and zeros to 16 bytes
	     // for the MAC. Only the first 13 bytes go into the APDU.
	     data[13] = (byte)0x80;
	     byte []mac = macKey.sign(data);
	     byte []apdu = new byte[21];
	     System.arraycopy(data,0,apdu,0,13);
	     System.arraycopy(mac,0,apdu,13,8);
	     return new CommandAPDU(apdu);
	 }

	 static String password = "4041424344454647 48494A4B4C4D4E4F";
	 private static byte[] getDerived(byte[] keyData, int id, int counter) throws java.security.GeneralSecurityException {
	  //DERIVATION DATA SHALL CONSIST OF C-ENC/C-MAC DERIVATION CONSTANT
	  byte data[] = new byte[16];
	  // The block is the 2-byte constant, then the 2-byte counter, then 12 zero bytes. For
	  // example, 0x0182 and counter 42 give 01 82 00 2A 00 ... 00.
	  data[0] = (byte)(id>>8);
	  data[1] = (byte)id;
	  data[2] = (byte)(counter>>8);
	  data[3] = (byte)counter;
	  KeyDescr key = new KeyDescr(KeyType.TRIPLE_DES_CBC_2_OF_3, 1, keyData);
	  return key.cipher.doFinal(data);
	 }


	/**
	 * The input must hold at least 8 bytes.
	 */
	private static byte[] getTail(byte []data) {
	 byte retVal[] = new byte[8];
	 System.arraycopy(data,data.length-8,retVal,0,8);
	 return retVal;
	}

	private static String getTailString(byte []data, int length) {
	 byte retVal[] = new byte[length];
	 System.arraycopy(data,data.length-length,retVal,0,length);
	 return Utils.canonize(retVal);
	}
 }
