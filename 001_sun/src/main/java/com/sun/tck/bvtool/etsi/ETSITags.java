/*
 * Collects the tag constants that the ETSI tool code uses to build and recognize TLV data objects:
 * script templates, command and response APDUs, SMS-PP download envelopes, and the simple data
 * objects inside proactive commands. A value above 0x7F must be cast to byte, so it is held as a
 * negative number; for example, 0xAA is stored as -86, and comparing it with an unsigned int needs
 * a 0xFF mask. Several names share one value, so those names cannot be separate cases in one
 * switch.
 */
package com.sun.tck.bvtool.etsi;

public class ETSITags {
  public static final byte CPI_TAG = 0x01;
  public static final byte RPI_TAG = 0x02;
  
  public static final byte COMMAND_SCRIPT_TEMPLATE_TAG  = (byte) 0xAA;
  public static final byte RESPONSE_SCRIPT_TEMPLATE_TAG = (byte) 0xAB;
  
  public static final byte C_APDU_TAG = 0x22;
  public static final byte R_APDU_TAG = 0x23;

  public static final byte NULL_TAG = 0x05;
  /**
   * (byte) -1 and (byte) -128 are the bit patterns 0xFF and 0x80.
   */
  public static final byte NULL_VALUE = (byte) -1;
  public static final byte NUMBER_OF_EXECUTED_APDUS = (byte) -128;
  
  public static final byte LOAD_FILE_DATA_BLOCK = (byte) 0xC4;
  
  public static final byte SMS_PP_DOWNLOAD_TAG = (byte) 0xD1;
  /**
   * ADDRESS_TAG equals OBJECT_ID_TAG (0x06), and SMS_TPDU_TAGS equals SMS_TPDU_Tag (0x0B), so the
   * meaning of each depends on the structure that encloses it.
   */
  public static final byte ADDRESS_TAG = 0x06;
  /**
   * DEVICE_IDENTITIES_TAG is DeviceIdentityTag with the top bit set.
   */
  public static final byte DEVICE_IDENTITIES_TAG = (byte) 0x82;
  public static final byte SMS_TPDU_TAGS = 0x0B;

  public static final byte OBJECT_ID_TAG = 0x06;
  public static final byte INTEGER_TAG   = 0x02;
  
  /**
   * These are ints rather than bytes, and the expanded form spans the three bytes B2 01 00.
   */
  public static final int Issuer_Security_Domain_Compact_Form  = 0x0;
  public static final int Issuer_Security_Domain_Expanded_Form = 0xB20100;
    
  /*
   * Tags of the data objects used in proactive commands.
   */
  public static final byte CommandDetailsTag = 0x01;
  /**
   * These proactive data object tags carry only the low seven bits. ProactiveCommandTLV masks each
   * received tag with 0x7F before matching, so a received 0x82 matches DeviceIdentityTag 0x02.
   */
  public static final byte DeviceIdentityTag = 0x02;
  public static final byte ResultTag = 0x03;
  public static final byte DurationTag = 0x04;
  public static final byte AlphaIdentifierTag = 0x05;
  public static final byte AddressTag = 0x06;
  public static final byte CapabilityConfigurationParametersTag = 0x07;
  public static final byte SubAddressTag = 0x08;
  public static final byte SS_StringTag = 0x09;
  public static final byte USSD_StringTag = 0x0A;
  public static final byte SMS_TPDU_Tag = 0x0B;
  public static final byte CellBroadcastPageTag = 0x0C;
  public static final byte TextStringTag = 0x0D;
  public static final byte ToneTag = 0x0E;
  public static final byte ItemTag = 0x0F;
  public static final byte ItemIdentifierTag = 0x10;
  public static final byte ResponseLengthTag = 0x11;
  public static final byte FileListTag = 0x12;
  public static final byte LocationInformationTag = 0x13;
  public static final byte IMEI_Tag = 0x14;
  public static final byte HelpRequestTag = 0x15;
  public static final byte NetworkMeasurementResultsTag = 0x16;
  public static final byte DefaultTextTag = 0x17;
  public static final byte ItemsNextActionIndicatorTag = 0x18;
  public static final byte EventListTag = 0x19;
  public static final byte CauseTag = 0x1A;
  public static final byte LocationStatusTag = 0x1B;
  public static final byte TransactionIdentifierTag = 0x1C;
  public static final byte BCCH_ChannelListtag = 0x1D;
  public static final byte IconIdentifierTag = 0x1E;
  public static final byte ItemIconIdentifierListTag = 0x1F;
  public static final byte CardReaderStatusTagClass_A = 0x20;
  public static final byte CardAtrTagClassA = 0x21;
  public static final byte C_APDU_TagClassA = 0x22;
  public static final byte R_APDU_TagClassA = 0x23;
  public static final byte TimerIdentifierTag = 0x24;
  public static final byte TimerValueTag = 0x25;
  public static final byte Date_TimeAndTimeZoneTag = 0x26;
  public static final byte CallControlRequestedActionTag = 0x27;
  public static final byte AT_CommandTagClassB = 0x28;
  public static final byte AT_ResponseTagClassB = 0x29;
  public static final byte BC_RepeatIndicatorTag = 0x2A;
  public static final byte ImmediateResponseTag = 0x2B;
  public static final byte DTMF_String_Tag = 0x2C;
  public static final byte Language_Tag = 0x2D;
  public static final byte TimingAdvanceTag = 0x2E;
  /**
   * The numbering skips 0x2F, 0x3B and 0x3D, and nothing is defined between 0x3E and 0x47.
   */
  public static final byte BrowserIdentityTagClassC = 0x30;  
  public static final byte URLTagClassC_or_E = 0x31;  
  public static final byte BearerTagClassC = 0x32;  
  public static final byte ProvisioningReferenceFileTagClassC = 0x33;  
  public static final byte BrowserTerminationCauseTagClassC = 0x34;  
  public static final byte BearerDescriptionTagClassE = 0x35;  
  public static final byte ChannelDataTagClassE = 0x36;  
  public static final byte ChannelDataLengthTagClassE = 0x37;  
  public static final byte ChannelStatusTagClassE = 0x38;  
  public static final byte BufferSizeTagClassE = 0x39;  
  public static final byte CardReaderIdentifierTagClassA = 0x3A;  
  public static final byte SIM_ME_InterfaceTransportLevelTagClassE = 0x3C;  
  public static final byte OtherAddressTagClassE = 0x3E;  
  public static final byte NetworkAccessNameTag = 0x47; 

  /**
   * ProactiveCommandTLV sets this outer tag on itself, and it wraps the data objects listed above.
   */
  public static final byte ProactiveSIMcommandTag = (byte) 0xD0;
  
}
