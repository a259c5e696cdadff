package com.sun.tck.bvtool.etsi.gsm;

/**
 * Tag values for proactive command TLVs. Every value up to NetworkAccessNameTag matches the second
 * half of ETSITags, so edits belong in both files. ProactiveSIMcommandTag is the only extra entry.
 * It needs the (byte) cast because 0xD0 exceeds 127, and it is the tag that ProactiveCommandTLV
 * sets on itself. Children are matched after masking with 0x7F, so a child tag with the high bit
 * set resolves to the same entry here.
 */
public class GSMTags {
   /**
     * Command details tag.
     */
    public final static byte CommandDetailsTag = 0x01;

    /**
     * Device identity tag.
     */
    public final static byte DeviceIdentityTag = 0x02;

    /**
     * Result tag.
     */
    public final static byte ResultTag = 0x03;

    /**
     * Duration tag.
     */
    public final static byte DurationTag = 0x04;

    /**
     * Alpha identifier tag.
     */
    public final static byte AlphaIdentifierTag = 0x05;

    /**
     * Address tag.
     */
    public final static byte AddressTag = 0x06;

    /**
     * Capability Configuration Parameters tag.
     */
    public final static byte CapabilityConfigurationParametersTag = 0x07;

    /**
     * Sub-address tag.
     */
    public final static byte SubAddressTag = 0x08;

    /**
     * SS string tag.
     */
    public final static byte SS_StringTag = 0x09;

    /**
     * USSD string tag.
     */
    public final static byte USSD_StringTag = 0x0A;

    /**
     * SMS TPDU tag.
     */
    public final static byte SMS_TPDU_Tag = 0x0B;

    /**
     * Cell broadcast page tag.
     */
    public final static byte CellBroadcastPageTag = 0x0C;

    /**
     * Text string tag.
     */
    public final static byte TextStringTag = 0x0D;

    /**
     * Tone tag.
     */
    public final static byte ToneTag = 0x0E;

    /**
     * Item tag.
     */
    public final static byte ItemTag = 0x0F;

    /**
     * Item identifier tag.
     */
    public final static byte ItemIdentifierTag = 0x10;

    /**
     * Response length tag.
     */
    public final static byte ResponseLengthTag = 0x11;

    /**
     * File list tag.
     */
    public final static byte FileListTag = 0x12;

    /**
     * Location information tag.
     */
    public final static byte LocationInformationTag = 0x13;

    /**
     * IMEI tag.
     */
    public final static byte IMEI_Tag = 0x14;

    /**
     * Help request tag.
     */
    public final static byte HelpRequestTag = 0x15;

    /**
     * Network measurement results tag.
     */
    public final static byte NetworkMeasurementResultsTag = 0x16;

    /**
     * Default Text tag.
     */
    public final static byte DefaultTextTag = 0x17;

    /**
     * Items Next Action Indicator tag.
     */
    public final static byte ItemsNextActionIndicatorTag = 0x18;

    /**
     * Event list tag.
     */
    public final static byte EventListTag = 0x19;

    /**
     * Cause tag.
     */
    public final static byte CauseTag = 0x1A;

    /**
     * Location status tag.
     */
    public final static byte LocationStatusTag = 0x1B;

    /**
     * Transaction identifier tag.
     */
    public final static byte TransactionIdentifierTag = 0x1C;

    /**
     * BCCH (Broadcast control channel) channel list tag.
     */
    public final static byte BCCH_ChannelListtag = 0x1D;

    /**
     * Icon identifier tag.
     */
    public final static byte IconIdentifierTag = 0x1E;

    /**
     * Item icon identifier list tag.
     */
    public final static byte ItemIconIdentifierListTag = 0x1F;

    /**
     * Card reader status tag for class 'a'.
     */
    public final static byte CardReaderStatusTagClass_A = 0x20;

    /**
     * Card atr tag for class 'a'.
     */
    public final static byte CardAtrTagClassA = 0x21;

    /**
     * C-APDU tag for class 'a'.
     */
    public final static byte C_APDU_TagClassA = 0x22;

    /**
     * R-APDU tag for class 'a'.
     */
    public final static byte R_APDU_TagClassA = 0x23;

    /**
     * Timer identifier tag.
     */
    public final static byte TimerIdentifierTag = 0x24;

    /**
     * Timer value tag.
     */
    public final static byte TimerValueTag = 0x25;

    /**
     * Date, time and time zone tag.
     */
    public final static byte Date_TimeAndTimeZoneTag = 0x26;

    /**
     * Call control requested action tag.
     */
    public final static byte CallControlRequestedActionTag = 0x27;

    /**
     * AT command tag for class 'b'.
     */
    public final static byte AT_CommandTagClassB = 0x28;

    /**
     * AT response tag for class 'b'.
     */
    public final static byte AT_ResponseTagClassB = 0x29;

    /**
     * BC repeat indicator tag.
     */
    public final static byte BC_RepeatIndicatorTag = 0x2A;

    /**
     * Immediate response tag.
     */
    public final static byte ImmediateResponseTag = 0x2B;

    /**
     * DTMF string tag.
     */
    public final static byte DTMF_String_Tag = 0x2C;

    /**
     * Language tag.
     */
    public final static byte Language_Tag = 0x2D;

    /**
     * Timing advance tag.
     */
    public final static byte TimingAdvanceTag = 0x2E;

    /**
     * Browser Identity tag for class 'c' commands.
     */
    public final static byte BrowserIdentityTagClassC = 0x30;

    /**
     * URL tag for class 'c' or 'e' commands.
     */
    public final static byte URLTagClassC_or_E = 0x31;

    /**
     * Bearer tag for class 'c'.
     */
    public final static byte BearerTagClassC = 0x32;

    /**
     * Provisioning reference file tag for class 'c'.
     */
    public final static byte ProvisioningReferenceFileTagClassC = 0x33;

    /**
     * Browser termination cause tag for class 'c'.
     */
    public final static byte BrowserTerminationCauseTagClassC = 0x34;

    /**
     * Bearer description tag for class 'e'.
     */
    public final static byte BearerDescriptionTagClassE = 0x35;

    /**
     * Channel data tag for class 'e'.
     */
    public final static byte ChannelDataTagClassE = 0x36;

    /**
     * Channel data length tag for class 'e'.
     */
    public final static byte ChannelDataLengthTagClassE = 0x37;

    /**
     * Channel status tag for class 'e'.
     */
    public final static byte ChannelStatusTagClassE = 0x38;

    /**
     * Buffer size tag for class 'e'.
     */
    public final static byte BufferSizeTagClassE = 0x39;

    /**
     * Card reader identifier tag for class 'a'.
     */
    public final static byte CardReaderIdentifierTagClassA = 0x3A;

    /**
     * SIM/ME interface transport level tag for class 'e'.
     */
    public final static byte SIM_ME_InterfaceTransportLevelTagClassE = 0x3C;

    /**
     * Other address tag for class 'e'.
     */
    public final static byte OtherAddressTagClassE = 0x3E;

    /**
     * Network access name tag.
     */
    public final static byte NetworkAccessNameTag = 0x47;

    /**
     * Proactive SIM command tag.
     */
    public final static byte ProactiveSIMcommandTag = (byte) 0xD0;
}
