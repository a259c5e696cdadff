package com.sun.tck.bvtool.etsi.data;

import com.sun.tck.bvtool.security.KeyDescr;
import com.sun.tck.bvtool.etsi.tlv.EncodingException;
import com.sun.tck.bvtool.etsi.tlv.TLVBuffer;
import com.sun.tck.bvtool.etsi.tlv.TLVUtils;
import com.sun.tck.me.utils.Utils;

import java.security.GeneralSecurityException;

/** 
 * Command header of a secured packet: SPI, KIc, KID, TAR, counter,
 * padding counter and the RC/CC/DS checksum.
 */

public class CommandHeader extends HeaderTLV {
	private short SPI;
	private byte KIc;

	private TLVBuffer securedDataBuff;
	
	public TLVBuffer encrypted;

	/**
	 * Key fields come from the card configuration; a missing KIc or KID key encodes as 0.
	 */
	protected void initData() {
		this.SPI = card.encodeSPI();
		this.KIc = (byte) encode(card.getKIC());
		this.KID = (byte) encode(card.getKID());
	}

	private int encode(KeyDescr key) {
		return (key == null) ? 0 : key.encodeKey();
	}

	public void writeHeaderData(TLVBuffer out) {
		out.write(SPI, 2);
		out.write(KIc);
		out.write(KID);
		out.write(getTAR(), 3);
		// Ciphering starts at the counter, so SPI, KIc, KID and TAR always stay in clear.
		startEncryptedData = out.createPosition();
		// Counter (5 bytes) and padding counter (1 byte) are the 6 bytes that setData adds to the
		// data length when computing padding.
		out.write(counter , 5);
		out.write(PCNTR);

	}

	
	/** Reads the counter, the padding counter and the checksum from the encrypted buffer.
	 * @param padded not used.
	 */
	public void decrypt(TLVBuffer padded) throws GeneralSecurityException, EncodingException{
		// Rewinds first, so repeated calls read the same values.
		encrypted.setPosTo(encrypted.start());
		this.counter = encrypted.read(5);
		this.PCNTR  = (byte)encrypted.read();
		
		if(checkSumSection != null) {
			checkSumSection.setPosTo(checkSumSection.start());
			checkSum = checkSumSection.readArray(checkSumSection.available());						
		}
	}

	
	public String toString() {
		// Fills SPI, KIc and KID from the card even if nothing has been written yet; a parsed
		// header keeps the values it read.
		init();
		return getClass().getSimpleName() + "{\n" +
				"    SPI=" + TLVUtils.toBinaryString(SPI, 2, " ") + "\n" +
				"    KIc=" + TLVUtils.toBinaryString(KIc, 1, "") + "\n" +
				"    KID=" + TLVUtils.toBinaryString(KID, 1, "") + "\n" +
				"    TAR=0x" + Integer.toHexString(getTAR() & 0xFFFFFF) + "\n" +
				"    CNTR=0x" +  Long.toHexString(counter) + "\n" +
				"    PCNTR=0x" +  Integer.toHexString(PCNTR & 0xFF) + "\n" +
				"    RC/CC/DS=0x" +  Utils.canonize(checkSum) + "}";		
	}

	@Override
	public void parseHeader()throws EncodingException{
		// The card's values are taken first, so the ones read below stay when it is printed.
		init();
		// The header length byte comes first and counts every header byte after itself.
		this.headerlength = buffer.read();
	    this.SPI = (short)buffer.read(2);
	    this.KIc = (byte)buffer.read();
	    this.KID = (byte)buffer.read();
	    setTAR((int)this.buffer.read(3));
	    startEncryptedData = buffer.createPosition( );	
	}
		
	
	@Override
	public void parseDecryptedHeader()throws EncodingException{
			counter = buffer.read(5);
			PCNTR = (byte)buffer.read();
			// The checksum gets whatever headerlength leaves after the fixed fields. If startValue
			// marks the length byte, headerlength 21 leaves 21 - 13 = 8 checksum bytes.
			int sigLength = headerlength - ((int)buffer.getPos() - startValue.pos) + 1;
			checkSum = buffer.readArray(sigLength);
		// Trailing padding bytes (PCNTR of them) are excluded from the secured data.
		securedDataBuff = buffer.createChild(buffer.available() - PCNTR);
	}

	@Override
	public TLVBuffer getSecuredData(){
		return securedDataBuff;
	}
	
}
