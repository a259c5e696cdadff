/*
 * Builds the SMS-PP download envelope as a constructed TLV with tag 0xD1, holding three children:
 * device identities, an address and a TPDU that carries a user-data header plus an encodable
 * packet. The static create method compacts command APDUs into one byte array. It wraps that array
 * in one message when it fits, or splits it into concatenated messages that share a reference
 * number. Callers must set the packet and any concatenation fields before init runs, because
 * createTPDU reads them while encoding.
 */
package com.sun.tck.bvtool.etsi.data.sms;

import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.FatalException;
import com.sun.tck.bvtool.etsi.data.CompactApduPacket;
import com.sun.tck.bvtool.etsi.tlv.ConstructedTLV;
import com.sun.tck.bvtool.etsi.tlv.Encodable;
import com.sun.tck.bvtool.etsi.tlv.EncodingException;
import com.sun.tck.bvtool.etsi.tlv.RawTLV;
import com.sun.tck.bvtool.etsi.tlv.TLV;
import com.sun.tck.bvtool.etsi.tlv.TLVBuffer;
import com.sun.tck.bvtool.tlv.TreeNode;
import com.sun.tck.bvtool.terminal.Card;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SMS_PP_TLV extends ConstructedTLV{
    
    private byte[] phone = new byte[]{0x12,0x34,0x56,0x78}; //4 bytes
    private Encodable packet;
    private Date date;
    /**
     * Set only by create for split data and read while encoding the user-data header; when false,
     * the three byte fields below are ignored.
     */
    private boolean isConcatinated = false;
    private byte refNumber;
    private byte sequenceNumber;
    private byte numberOfMessages;
    
    /*================================DeviceIdentities==========================*/
    StringBuffer tpduString = new StringBuffer("    TPDU={\n");

    public TLV createDeviceIdentities(){
        return new RawTLV((byte)0x82,
             new byte[] {(byte)0x83, (byte)0x81});
    }

    /**
     * Writes the TPDU fields in a fixed order into a 0x100-byte scratch buffer: header,
     * originating address (6 bytes), PID, DCS, a 7-byte zero timestamp, then user-data length,
     * header and packet. The packet must be set, or encoding the user data fails.
     */
    public TLV createTPDU() throws EncodingException {
        TLVBuffer out = new TLVBuffer(0x100);
        out.write(0x40); //header
        tpduString.append("        header=0x40\n");
        encodeTP_OA(out);
        encodeTP_PID(out);
        encodeTP_DCS(out);
        encodeTP_SCTS(out);
        encodeTP_UD_as_LV(out);
        
        // Only the bytes written so far are copied, so the TLV value is as long as the encoded
        // fields and not the whole scratch buffer.
        byte[] data = new byte[out.getPos()];
        System.arraycopy(out.getBuffer(),0,data,0,data.length);
        return new RawTLV((byte)0x8B,data);
    }
    
    
    /*================================TP_OA====================================*/
    private void encodeTP_OA(TLVBuffer out){
        out.write(0x088021436587L, 6);
    }
    
    /*================================TP_PID===================================*/
    private void encodeTP_PID(TLVBuffer out){
        tpduString.append("        TP_PID=0x7F\n");
        out.write(0x7F); //SIM data download
    }
    
    /*================================DCS===================================*/
    private void encodeTP_DCS(TLVBuffer out){
        tpduString.append("        TP_DCS=0xF6\n");
        out.write(0xF6); //8-bit data, class 2 (SIM specific);
                         //see GSM 03.38.
    }

    /*==============================SCTS====================================*/
    private void encodeTP_SCTS(TLVBuffer out){
        for (int i=0; i<7; i++){ //empty data
            out.write(0);
        }
    }
    
    /*============================UDHL====================================*/
    private void encodeUDHL(TLVBuffer out){
        if(isConcatinated){
            // The header length counts the bytes that follow it: 5 for the concatenation element
            // (0x00, 0x03, reference, total, sequence), plus 2 more in the first message for the
            // 0x70 element with zero length, giving 7.
            out.write(sequenceNumber==1 ? 7 : 5); //UDHL == 7 || 5 bytes
            out.write(0x00); //IEIa concatenated short messages, 8-bit reference number (SMS only).
            out.write(0x03); //IEIDL 3 octets
            out.write(refNumber); //Reference number = refNumber
            out.write(numberOfMessages); //Maximum number of short messages in the concatenated short message 
                                         //(this is same for all of the short messages that make up 
                                         //the concatenated short message)
            out.write(sequenceNumber); //Sequence number of the current short message
            if(sequenceNumber==1){
                out.write(0x70); //IEIa  SIM Toolkit Security headers
                out.write(0);    //IEIDL Length of the Toolkit Security Headers
            }
        } else {
            out.write(2);//UDHL == 2 bytes
            out.write(0x70); //SIM Command Packet Structure
            out.write(0);    //IEIDL = 0
        }
    }
    
    /*============================TP_UD_LV================================*/
    private void encodeTP_UD_as_LV(TLVBuffer out) throws EncodingException {
        // A one-byte child slot is reserved before the header and packet are written, then filled
        // with the number of bytes written after that slot. The length is therefore known only
        // once the packet has been encoded.
        TLVBuffer TP_UDL = out.createChild(1);
        encodeUDHL(out);
        packet.encode(out);
        TP_UDL.write(out.getPos()-TP_UDL.end());
    }
    
    /*========================================================================*/
    public void init() throws EncodingException {
        // Children are added in this order, so the TLV encodes device identities, then address,
        // then TPDU.
        addIfNonNull("device-identities",createDeviceIdentities());
        addIfNonNull("address",createAddress());
        addIfNonNull("tpdu",createTPDU());
    }
    
    public TLV createAddress(){
        return new RawTLV((byte)0x86,"80 89674523");
    }

    public void addIfNonNull(String name,TLV tlv){
        if (tlv!=null) {
           add(name,tlv);
        }
    }

    
    private void writeDigitForGSM11_11S(TLVBuffer out, int value, int rem){
        value %= (rem*rem);
        int val = ((value%rem)<<4 + (value / rem));
        String hex = Integer.toHexString(val & 0xFF);
        tpduString.append(hex.length()==1?"0":"").append(hex);
        out.write(val);
    }
    
     /*=====================================================================*/
    
    public SMS_PP_TLV() throws Exception{
        setTag((byte)0xd1,null);
    }

    /**
     * Pass doInit as false when fields such as the concatenation data still need to be set; call
     * init afterwards.
     */
    public SMS_PP_TLV(Encodable packet,boolean doInit) throws EncodingException{
        setTag((byte)0xd1,null);
        this.packet = packet;
        if(doInit)
            init();
    }
    
    private static int refCount = 0;
    /**
     * Numbers from a shared counter under the class lock; only the low byte is used, so values
     * repeat every 256 calls.
     */
    private static synchronized byte createReferenceNumber(){
         return (byte)(++refCount);
    }
    
    public static List<SMS_PP_TLV> create(Card card, int length, CommandAPDU ... apdus) 
      throws EncodingException, FatalException{
        //create the compact data
        CompactApduPacket packet = new CompactApduPacket(apdus);
        packet.init(card);
        packet.setCompactMode(true);
        byte[] data = packet.toByteArray();
        // Data that fits in length bytes goes out as one message with the non-concatenated header;
        // otherwise it is cut into length-sized parts.
        if(data.length<=length){
            SMS_PP_TLV sms = new SMS_PP_TLV(new TreeNode.Data("compact-apdu",data),false);
            sms.phone = card.getPhone().toBytes();
            sms.init();
            return Collections.singletonList(sms);
        }
        ArrayList<SMS_PP_TLV> retVal = new ArrayList<SMS_PP_TLV>();
        // Ceiling division: 300 bytes with length 140 gives 2, plus 1 for the 20-byte remainder,
        // so 3 parts at offsets 0, 140 and 280 with sequence numbers 1 to 3.
        int count = (data.length / length);
        count +=(data.length %length)>0 ? 1 : 0;
        int refNumber = createReferenceNumber(); 
        for(int i=0;i<count;i++){
            int offset = i*length;
            int toDo = Math.min(data.length-offset,length);
            TreeNode.Data part = new TreeNode.Data("data-"+i,data,offset,toDo);
            SMS_PP_TLV sms = new SMS_PP_TLV(part,false); 
            sms.isConcatinated = true;
            sms.refNumber = (byte)refNumber;
            sms.numberOfMessages = (byte)count;
            sms.sequenceNumber = (byte)(i+1);
            sms.phone = card.getPhone().toBytes();
            sms.init();
            retVal.add(sms);
        }
        return retVal;
    }

    public String getShortDescription() {
        return this.isConcatinated ? 
            "(concatenated-short-message referenceNumber="+refNumber+
            " sequenceNumber="+ sequenceNumber+
            " numberOfMessages="+numberOfMessages+")" :
            "(command-packet)";
    }
}
