/*
 * Builds, checks and ciphers the header of a secured packet in a shared TLVBuffer, with subclasses
 * supplying the header fields through initData, writeHeaderData and the parse methods. When
 * encoding, init(Card) binds the card and counter, setData stores the payload and derives the
 * padding count, and write lays out length byte, header fields, checksum area, payload and zero
 * padding. sign then fills the checksum area from bytes that encrypt later rewrites in place, so a
 * checksum over plain text needs sign to run before encrypt. When decoding, setBuffer supplies the
 * buffer and positions, decrypt restores plain text up to the buffer end, and verify recomputes
 * the checksum.
 */
package com.sun.tck.bvtool.etsi.data;

import com.sun.tck.bvtool.security.Checksum;
import com.sun.tck.bvtool.security.KeyDescr;
import com.sun.tck.bvtool.etsi.tlv.EncodingException;
import com.sun.tck.bvtool.etsi.tlv.TLVBuffer;
import com.sun.tck.bvtool.tlv.TreeNode;
import com.sun.tck.bvtool.terminal.Card;
import com.sun.tck.me.utils.Tracer;
import com.sun.tck.me.utils.Utils;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Cipher;

abstract public class HeaderTLV implements TreeNode, SecuredPacketTLV.Header, SecuredPacketTLV.HeaderEncoder,
		SecuredPacketTLV.HeaderDecoder{
	protected Card card;
	protected long counter;
	protected TLVBuffer buffer;
	protected TLVBuffer.Position startValue;
	protected TLVBuffer checkSumSection;
	protected TLVBuffer.Position decodedCheckSum;
	protected byte[] checkSum;
	protected byte PCNTR;
	protected byte KID;

	protected void initData(){ }
		
	/**
	 * Makes init one-shot, so values a subclass parses after the first call are not overwritten by
	 * initData later, for example by a toString call.
	 */
	private boolean isInitialized = false;
	void init(){
		if(isInitialized) return;
		includeToCheckSum.clear();
		includeToCipher.clear();
		initData();
		isInitialized = true;
	}
	
	public byte getKID(){return this.KID; }
	public byte getPCNTR(){return this.PCNTR; }
	public long getCNTR(){return this.counter; }
	

	private int tar = 0x00;

	public  void setTAR(int tar){
		this.tar = tar; 
	}

	public  int getTAR(){
		return tar;
	}

    public ArrayList<TLVBuffer> includeToCheckSum = new ArrayList<TLVBuffer>();
    public ArrayList<TLVBuffer> includeToCipher = new ArrayList<TLVBuffer>();
    protected byte[] securedData;

    /**
     * Checksum algorithm of the card's current KID key, or null when there is no card or no such
     * key.
     */
    private Checksum checksum(){
    	if(card == null) return null;
    	KeyDescr key =card==null?null:card.getKID();
    	return key  ==null? null : key.checksum;
    }
    
    /**
     * The counter is copied once here, so a later change on the card is not seen by this header.
     */
    public void init(Card card) 	{
    	this.card = card;
        this.counter = card.getCounter();
    }
    
    private KeyDescr getCipher(){
    	return card==null?null:card.getKIC();
    }
    
    
    /**
     * Does nothing unless write reserved a checksum area, which happens only when the KID key has
     * a checksum of nonzero length.
     */
    public void sign() throws GeneralSecurityException{
    	if (checkSumSection != null){
    		KeyDescr key =card==null?null:card.getKID();
    		checkSum = calculateCheckSum(key);
    		checkSumSection.write(checkSum);
    		Tracer.trace("createChecksum:" + Utils.canonize(checkSum));
    	}
    }

    /**
     * Returns an empty array when there is no key or no checksum. Otherwise it hashes the header
     * bytes from startSignedData, or from the buffer start, up to the checksum area, then the
     * payload, then PCNTR zero bytes. For example, PCNTR 3 appends three zeros.
     */
    private byte[] calculateCheckSum(KeyDescr key)throws GeneralSecurityException{
    	Checksum checksum;
    	if(key == null || (checksum = key.checksum) == null){ return new byte[0]; }
    	
    	int start = startSignedData == null? buffer.start() : startSignedData.pos;
    	
    	checksum.update(buffer.getBuffer() , start, checkSumSection.start() - start);
    	checksum.update(securedData,0,securedData.length);
    	checksum.update(new byte [16],0,PCNTR);
    	
    	Tracer.trace(
    			"SIGNING:" + 	
    			Utils.canonize(buffer.getBuffer() , start, checkSumSection.start() - start) +
    	    	Utils.canonize(securedData) +
    	    	Utils.canonize(new byte [16],0,PCNTR)
    	    	);
    	
    	return checksum.calculateCheckSum();
    }
    
    /**
     * The key is chosen by the KID byte held in this header, not by the card's current KID as in
     * sign. Any mismatch, including an empty result against a stored checksum, raises
     * EncodingException.
     */
    public void verify() throws GeneralSecurityException, EncodingException {
        if(checkSumSection == null) return;
    	
        KeyDescr key =card==null?null:card.getKID(KID);
    	byte[] calculated = calculateCheckSum(key);
    	if (!Arrays.equals(checkSum, calculated)) { 
        	throw new EncodingException("verification fails. Expected:0x" + Utils.canonize(checkSum) +
        			" Received:0x" + Utils.canonize(calculated));
        }    		
    }

	public SecuredPacketTLV.HeaderDecoder decoder(){return this;}
	public SecuredPacketTLV.HeaderEncoder encoder(){return this;}
        
    public abstract void writeHeaderData(TLVBuffer out) throws EncodingException;

    protected TLVBuffer.Position securedDataPos;
    protected int headerlength;

   protected TLVBuffer.Position startEncryptedData;
   protected TLVBuffer.Position startSignedData;
   
    /**
     * start opens the signed region used by calculateCheckSum, and data marks where the value
     * begins, which CommandHeader uses to size the checksum it reads.
     */
    public void setBuffer(TLVBuffer fullTLV, TLVBuffer.Position start, TLVBuffer.Position data) {
	    	this.startSignedData = start;    		
    		this.buffer = fullTLV;
			this.startValue = data;			
	}
    
	/**
	 * One byte is skipped and later backfilled with the number of bytes written after it, so it is
	 * set only once header fields and checksum area are in place. With 13 header bytes and no
	 * checksum, it becomes 13.
	 */
	public void write(TLVBuffer out)	 throws EncodingException{ 
		init();
    	TLVBuffer.Position startLen = out.createPosition();
		out.skip(1);
	    writeHeaderData(out);
	    
	    Checksum checksum = checksum();
	    if(checksum != null && checksum.getLength() != 0) checkSumSection = out.createChild(checksum.getLength());
	    	    
	    startLen.write(out.getPos() - startLen.pos - 1);
	    
	    securedDataPos = out.createPosition();
	    out.write(securedData);
	    // The padding is PCNTR zero bytes, the same zeros calculateCheckSum feeds in after the
	    // payload.
	    out.write(0L, PCNTR);
	}
	/**
	 * Must precede write, which uses securedData and PCNTR. PCNTR rounds payload, 6 counter bytes
	 * and checksum up to a cipher block. Example: 20 data bytes with an 8-byte checksum and an
	 * 8-byte block give 34, remainder 2, so PCNTR is 6, for 40 bytes.
	 */
	public void setData(byte[] securedData){
        this.securedData = securedData;
        KeyDescr cipher = getCipher();
        if(cipher != null){
        	int blockSize = getCipher().blockSize;
        	// 6 bytes of counter and padding counter and the checksum are ciphered together with the data
        	Checksum checksum = checksum();
        	int rem  = (securedData.length + 6 + (checksum == null ? 0 : checksum.getLength())) % blockSize;
        	PCNTR   = (byte) (rem == 0 ? rem : blockSize - rem);
        }else{
        	PCNTR = 0;
        }
    }

	/**
	 * Ciphers from startEncryptedData up to the buffer's current position, and does nothing
	 * without a KIc key.
	 */
	public void encrypt()throws GeneralSecurityException{
		KeyDescr cipher = getCipher();
		if(cipher == null) return;
		process(cipher.cipher, buffer.getPos());
	}

	/**
	 * Unlike encrypt, runs to the buffer end, so everything after startEncryptedData is
	 * deciphered.
	 */
	public void decrypt()throws GeneralSecurityException{
        KeyDescr cipher = getCipher();
        if(cipher == null) return;
		process(cipher.decipher, buffer.end());
	}
    
	private void process(Cipher  cipher, int end) 
                         throws GeneralSecurityException{
        byte[]  buff = buffer.getBuffer();

        int offset = startEncryptedData.pos;
        int length = end - offset;
        Tracer.trace("Processing:" + Utils.canonize(buff,offset,length));
        Tracer.trace("process offset=" + offset + " length=" + length);
        
        // doFinal writes into a temporary array that is then copied over the same bytes, so the
        // buffer is changed in place.
        byte[] tmp 			= new byte[length];
        cipher.doFinal(buff,offset,length, tmp, 0);
        System.arraycopy(tmp,0,buff,offset,length);
    }
    
	/**
	 * The header is a leaf in the TreeNode tree, and value() exposes the header itself.
	 */
	public Map<String, ? extends TreeNode> childNodes() {		
		return Collections.emptyMap();
	}

	public Object value() {return this; }
}
