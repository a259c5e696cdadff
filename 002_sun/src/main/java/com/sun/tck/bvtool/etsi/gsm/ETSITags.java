package com.sun.tck.bvtool.etsi.gsm;

/**
 * Tag bytes and constants for the ETSI layer. Several names share one value (0x02, 0x05, 0x06,
 * 0x0B, 0x22, 0x23), so a tag byte alone does not say which constant was meant; the enclosing
 * structure decides. The block from CommandDetailsTag down repeats GSMTags value for value, so a
 * change to one list has to be made in both.
 */
public class ETSITags {
    public static final byte CPI_TAG = (byte) 0x01;
    /**
     * RPI_TAG has the same value as INTEGER_TAG and DeviceIdentityTag (0x02).
     */
    public static final byte RPI_TAG = (byte) 0x02;
    /**
     * The (byte) cast is required for every value above 0x7F because Java bytes are signed. 0xAA
     * is stored as -86, so compare against (tag & 0xFF) when the other side is an int.
     */
    public static final byte COMMAND_SCRIPT_TEMPLATE_TAG = (byte)
            0xAA;
    public static final byte RESPONSE_SCRIPT_TEMPLATE_TAG = (byte)
            0xAB;
    /**
     * These two are equal to C_APDU_TagClassA and R_APDU_TagClassA below.
     */
    public static final byte C_APDU_TAG = (byte) 0x22;
    public static final byte R_APDU_TAG = (byte) 0x23;
    /**
     * NULL_TAG shares its value with AlphaIdentifierTag (0x05). NULL_VALUE is a value byte, not a
     * tag.
     */
    public static final byte NULL_TAG = (byte) 0x05;
    public static final byte NULL_VALUE = (byte) 0xFF;
    /**
     * This is a tag byte with the high bit set, so it also needs the cast and is negative as a
     * Java byte.
     */
    public static final byte NUMBER_OF_EXECUTED_APDUS = (byte) 0x80;
    public static final byte LOAD_FILE_DATA_BLOCK = (byte) 0xC4;
    public static final byte SMS_PP_DOWNLOAD_TAG = (byte) 0xD1;
    /**
     * ADDRESS_TAG, OBJECT_ID_TAG and AddressTag are all 0x06. Code that switches on the byte
     * cannot tell them apart.
     */
    public static final byte ADDRESS_TAG = (byte) 0x06;
    /**
     * This is DeviceIdentityTag (0x02) with the high bit set. ProactiveCommandTLV masks tags with
     * 0x7F, so both forms decode as a device identity.
     */
    public static final byte DEVICE_IDENTITIES_TAG = (byte) 0x82;
    /**
     * Same value as SMS_TPDU_Tag below.
     */
    public static final byte SMS_TPDU_TAGS = (byte) 0x0B;
    public static final byte OBJECT_ID_TAG = (byte) 0x06;
    /**
     * INTEGER_TAG equals RPI_TAG.
     */
    public static final byte INTEGER_TAG = (byte) 0x02;


    /**
     * These two are ints, not tag bytes. They do not share a value space with the tags above.
     */
    public final static int Issuer_Security_Domain_Compact_Form
            = 0x00000000;
    public final static int Issuer_Security_Domain_Expanded_Form
            = 0x00B20100;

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
    public final static byte CapabilityConfigurationParametersTag
            = 0x07;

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
    public final static byte SIM_ME_InterfaceTransportLevelTagClassE
            = 0x3C;

    /**
     * Other address tag for class 'e'.
     */
    public final static byte OtherAddressTagClassE = 0x3E;

    /**
     * Network access name tag.
     */
    public final static byte NetworkAccessNameTag = 0x47;

}
