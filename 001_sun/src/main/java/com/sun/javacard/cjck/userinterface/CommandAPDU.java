package com.sun.javacard.cjck.userinterface;

import com.sun.javacard.cjck.I18n;
import com.sun.tck.me.utils.Utils;

/**
 * This class represents a command APDU defined in ISO/IEC 7816-4. It
 * supports conversion from byte array to CommandAPDU object and from
 * CommandAPDU object to byte array.
 */
public class CommandAPDU extends APDU {

	/**
	 * Holds a separate copy of the data field only, without header, Lc or Le. It stays null when
	 * calculate returns without recognising a case.
	 */
	private byte[] dataIn;

	/**
	 * Maximum length of the data field.
	 */
	public final static int MAX_DATA_LENGTH = Short.MAX_VALUE;

	/**
	 * Number of bytes expected in response.
	 */
	private int le = -1;

	/**
	 * Length of the data field.
	 */
	private int lc = -1;

	/**
	 * Left null when calculate finds no matching layout. In that case getCase returns null.
	 */
	private APDU_CASE type;

	/**
	 * Case type of the APDU.
	 */
	public enum APDU_CASE {
		/*
		 * These constants help with comparisons - similar orders belong to
		 * the same types (short or extended).
		 */
		UNDEFINED(0), CASE_1(1), CASE_2S(2), CASE_3S(3), CASE_4S(4), CASE_2E(
				5), CASE_3E(6), CASE_4E(7);

		/**
		 * Short cases use orders 1 to 4 and extended cases use 5 to 7, so getDataOffset can tell
		 * them apart by range.
		 */
		APDU_CASE(int order) {
			this.order = order;
		}

		int order;
	}

	/**
	 * Creates new empty object of this class.
	 *
	 * @param cla
	 *            CLA byte
	 * @param ins
	 *            INS byte
	 * @param p1
	 *            P1 byte
	 * @param p2
	 *            P2 byte
	 * @param data
	 *            data
	 * @param le
	 *            Le byte
	 * @throws IllegalArgumentException
	 *             if data array is greater than maximum defined value
	 */
	public CommandAPDU(byte cla, byte ins, byte p1, byte p2, byte[] data,
			byte le) {
		// Builds short-form bytes with createData, then parses them through the raw-bytes
		// constructor, so calculate derives the case.
		this(createData(cla, ins, p1, p2, data, le));
	}

	/**
	 * Creates new empty object of this class.
	 *
	 * @param cla
	 *            CLA byte
	 * @param ins
	 *            INS byte
	 * @param p1
	 *            P1 byte
	 * @param p2
	 *            P2 byte
	 * @param data
	 *            data
	 * @param le
	 *            Le two bytes
	 * @throws IllegalArgumentException
	 *             if data array is greater than maximum defined value
	 */
	public CommandAPDU(byte cla, byte ins, byte p1, byte p2, byte[] data,
			int le) {
		// Unlike the byte overload, this one chooses short or extended encoding itself, switching
		// at 256.
		initializeAPDU(cla, ins, p1, p2, data, le);
	}

	/**
	 * Creates an APDU object given the raw APDU bytes.
	 *
	 * @param apdu
	 *            a raw APDU
	 */
	public CommandAPDU(byte[] apdu) {
		super(apdu);
		// Must run after super stores the raw bytes in data, because calculate reads only that
		// array.
		calculate();
	}

	/**
	 * Returns the case type of the command apdu.
	 *
	 * @return the command apdu case type
	 */
	public APDU_CASE getCase() {
		return type;
	}

	/**
	 * Returns the CLA byte.
	 *
	 * @return CLA byte
	 */
	public byte getCLA() {
		return data[0];
	}

	/**
	 * Returns the INS byte.
	 *
	 * @return INS byte
	 */
	public byte getINS() {
		return data[1];
	}

	/**
	 * Returns the P1 byte.
	 *
	 * @return P1 byte
	 */
	public byte getP1() {
		return data[2];
	}

	/**
	 * Returns the P2 byte.
	 *
	 * @return P2 byte
	 */
	public byte getP2() {
		return data[3];
	}

	/**
	 * Returns the length of data in this apdu or, in other words, the number
	 * of data bytes in the command field.
	 *
	 * @return number of data bytes in this command apdu
	 */
	public int getLc() {
		return lc;
	}

	/**
	 * Returns the value of Le, that is, the maximum number of data bytes
	 * expected in the response. The APDU response will contain 0 data bytes if
	 * Le=0, meaning 256 bytes for short APDUs, or 65536 bytes for extended
	 * APDUs.
	 *
	 * @return Le field
	 */
	public int getLe() {
		return le;
	}

	/**
	 * Returns a single byte of the data field identified by the index (0 to
	 * Lc-1).
	 *
	 * @return byte identified by index, or -1 if index is not 0 <= index < Lc
	 */
	public int getData(int index) {
		// Returns the byte as unsigned 0 to 255, so -1 cannot be confused with a data byte.
		if (index >= getLc() || index < 0) {
			return -1;
		} else {
			int offset = getDataOffset();
			if(offset < 0) {
				return -1;
			}
			return data[offset + index] & 0xFF;
		}
	}
	
	/** Returns data offset into apdu or -1 if not specified. */
	private int getDataOffset() {
		// Short cases put data after the 4-byte header and 1-byte Lc, at offset 5. Extended cases
		// put it after the header, the 0x00 marker and a 2-byte Lc, at offset 7.
		if (type.order < APDU_CASE.CASE_2E.order && type.order > 0) {
			return 5;
		} else if (type.order <= APDU_CASE.CASE_4E.order && type.order > 0) {
			return 7;
		} else {
			return -1;
		}
	}

	/**
	 * Calculates case type and all necessary parameters. This is private
	 * utility method for initializing all private fields.
	 */
	public void calculate() {
		// With fewer than 4 bytes, lc and le stay -1 and type and dataIn stay null.
		if (data.length < 4) {
			return;
		}
		if (data.length == 4) {
			le = 0;
			lc = 0;
			type = APDU_CASE.CASE_1;
			dataIn = new byte[0];
			return;
		} else if (data.length == 5) {
			lc = 0;
			// The single Le byte is stored as is, so 0x00 gives le 0 rather than 256.
			le = data[4] & 0xFF;
			type = APDU_CASE.CASE_2S;
			dataIn = new byte[0];
			return;
		} else { // Lc==0) DataLength errror or long APDU
			int b1 = data[4] & 0xFF;
			// A zero first length byte marks extended form and is handled further down. Example:
			// Lc 3 gives total length 8 for case 3S and 9 for case 4S.
			if (b1 != 0 && b1 + 5 == data.length) {
				lc = b1;
				le = 0;
				type = APDU_CASE.CASE_3S;
				dataIn = new byte[lc];
				System.arraycopy(data, 5, dataIn, 0, lc);
				return;
			} else if (b1 != 0 && b1 + 6 == data.length) {
				lc = b1;
				le = data[data.length - 1] & 0xFF;
				type = APDU_CASE.CASE_4S;
				dataIn = new byte[lc];
				System.arraycopy(data, 5, dataIn, 0, lc);
				return;
			} else if (data.length >= 7 && data[4] == 0x00) {
				// Two-byte big-endian length. Example: 0x01 0x00 gives 256.
				int lcTest = ((data[5] << 8) | (data[6] & 0xff)) & 0xffff;
				// Exactly 7 bytes with the 0x00 marker means bytes 5 and 6 are an extended Le with
				// no data.
				if (data.length == 7) {
					// Extended Expected Length
					lc = 0;
					le = lcTest;
					type = APDU_CASE.CASE_2E;
					dataIn = new byte[0];
					return;
				} else {
					// Example: a length of 300 gives 307 bytes for case 3E, or 309 bytes for case
					// 4E with a 2-byte Le at the end.
					if (data.length == lcTest + 7) {
						lc = lcTest;
						le = 0;
						type = APDU_CASE.CASE_3E;
						dataIn = new byte[lc];
						System.arraycopy(data, 7, dataIn, 0, lc);
						return;
					} else if (data.length == lcTest + 9) {
						lc = lcTest;
						le = ((data[data.length - 2] << 8) | (data[data.length - 1] & 0xff)) & 0xffff;
						type = APDU_CASE.CASE_4E;
						dataIn = new byte[lc];
						System.arraycopy(data, 7, dataIn, 0, lc);
						return;
					} else { // Lc==0) DataLength errror
						return;
					}
				}
			} else { // Lc==0) DataLength errror/too short apdu
				return;
			}
		}
	}

	@Override
	public String toString() {
		// CLA
		StringBuffer buff = new StringBuffer("Command APDU (CLA:");
		buff.append(byteToHex(getCLA()));
		// INS
		buff.append(", INS:");
		buff.append(byteToHex(getINS()));
		// P1
		buff.append(", P1:");
		buff.append(byteToHex(getP1()));
		// P2
		buff.append(", P2:");
		buff.append(byteToHex(getP2()));
		// Lc
		buff.append(", Lc:");
		buff.append(byteToHex(getLc()));
		// Data In
		if (getLc() > 0) {
			buff.append(", Data:0x");			
			buff.append(Utils.canonize(data, getDataOffset(), getLc()));
		}
		// Le
		buff.append(", Le:");
		buff.append(byteToHex(getLe()));
		buff.append(")");
		return buff.toString();
	}

	/*
	 * private method that initializes private data structures.
	 */
	private void initializeAPDU(byte cla, byte ins, byte p1, byte p2,
			byte[] data, int le) {
		// MAX_DATA_LENGTH is Short.MAX_VALUE (32767), so Lc and Le are capped there even though a
		// two-byte field could hold 65535.
		if (data.length > MAX_DATA_LENGTH) {
			throw new IllegalArgumentException(I18n.getString(
					"data.too.long", new Integer(data.length)));
		}
		if (le < 0 || le > MAX_DATA_LENGTH) {
			throw new IllegalArgumentException(I18n.getString(
					"incorrect.le.value", new Integer(le),
					new Integer(MAX_DATA_LENGTH)));
		}
		this.le = le;
		// Empty data gives lc 0, which means no Lc field is encoded.
		lc = data.length;
		dataIn = new byte[lc];
		if (lc != 0) {
			System.arraycopy(data, 0, dataIn, 0, lc);
		}
		if (lc == 0 && le == 0) { // CASE 1
			type = APDU_CASE.CASE_1;
		} else if (lc == 0) { // CASE 2E, 2S
			// le 0 was already taken by CASE_1, so a short Le here is 1 to 255.
			type = (le < 256) ? APDU_CASE.CASE_2S : APDU_CASE.CASE_2E; 
		} else if (le == 0) { // CASE 3E, 3S
			type = (lc < 256) ? APDU_CASE.CASE_3S : APDU_CASE.CASE_3E; 
		} else {
			// If either value is 256 or more, both Lc and Le are encoded in extended form.
			if(le < 256 && lc < 256) {
				type = APDU_CASE.CASE_4S;	
			} else {
				type = APDU_CASE.CASE_4E; 	
			}
		}
		// TBD - This should be set in calculate() not here
		// But would it be this simple to fill in dataIn, other stuff?
		this.data = createAPDUByType(cla, ins, p1, p2, data, le, type);
	}

	/*
	 * Utility method that constructs the raw short APDU bytes given all
	 * parameters. The Lc byte is written only for non-empty data and the
	 * Le byte only for a non-zero le.
	 */
	public static byte[] createData(byte cla, byte ins, byte p1, byte p2,
			byte[] data, byte le) {
		// Short form has a single Lc byte, so data is limited to 255 bytes.
		if (data.length > 255) {
			throw new IllegalArgumentException(I18n.getString(
					"data.too.long", new Integer(data.length)));
		}
		// Example: 3 data bytes and a non-zero le give 4 + 3 + 1 + 1 = 9 bytes.
		int length = 4 + data.length + ((data.length == 0) ? 0 : 1)
				+ ((le == 0) ? 0 : 1);
		byte[] retVal = new byte[length];
		retVal[0] = cla;
		retVal[1] = ins;
		retVal[2] = p1;
		retVal[3] = p2;
		if (data.length != 0) {
			retVal[4] = (byte) data.length;
			System.arraycopy(data, 0, retVal, 5, data.length);
		}
		// A zero le writes no Le byte, so this method cannot encode an explicit Le of 0x00.
		if (le != 0) {
			retVal[retVal.length - 1] = le;
		}
		return retVal;
	}
	
	/*
	 * Creates the APDU byte array based on its case type, data and le.
	 */
	private static byte [] createAPDUByType(byte cla, byte ins, byte p1, byte p2,
			byte[] data, int le, APDU_CASE type) {
		byte [] apdu = null;
		int lcLength = 0;
		// UNDEFINED has no branch and would leave apdu null. initializeAPDU only passes the seven
		// defined cases.
		switch(type) {
			case CASE_1:
				// APDU Header only.
				return new byte [] {cla, ins, p1, p2};
			case CASE_2S:
				// APDU Header, Le (short)
				return new byte[] {cla, ins, p1, p2, (byte) le};
			case CASE_2E:
				// APDU Header, Le extended.
				return new byte[] {cla, ins, p1, p2, 0, (byte) (le >> 8), (byte) (le & 0xff)};
			case CASE_3S: // APDU Header, Lc (short), Data.
				apdu = new byte[5 + data.length];
				apdu[4] = (byte) data.length;
				lcLength = 1; 
				break;
			case CASE_3E: // APDU Header, Lc (extended), Data.
				apdu = new byte[7 + data.length];
				apdu[4] = 0;
				apdu[5] = (byte) (data.length >> 8);
				apdu[6] = (byte) (data.length & 0xff);
				lcLength = 3; 
				break;
			case CASE_4S: // APDU Header, Lc (short), data, Le (short).
				apdu = new byte[6 + data.length];
				apdu[4] = (byte) data.length;
				apdu[5 + data.length] = (byte) le;
				lcLength = 1;
				break;
			case CASE_4E:
				// Header 4 + marker and Lc 3 + data + Le 2 = 9 + n bytes. The trailing Le has no
				// 0x00 marker of its own.
				apdu = new byte[9+data.length];
				apdu[4] = 0;
				apdu[5] = (byte) (data.length >> 8);
				apdu[6] = (byte) (data.length & 0xff); 
				apdu[7 + data.length] = (byte) (le >> 8);
				apdu[8 + data.length] = (byte) (le & 0xff); 
				lcLength = 3;
				break;
			
		}
		// Set header.
		apdu[0] = cla;
		apdu[1] = ins;
		apdu[2] = p1;
		apdu[3] = p2;
		// Set incoming data.
		System.arraycopy(data, 0, apdu, 4 + lcLength, data.length);
		return apdu;
	}

	/**
	 * Gets input data for command APDU.
	 * @return data input data
	 */
	public byte [] getDataIn() {
		if (dataIn == null) {
			return null;
		}
		// Returns a copy, so callers cannot alter the stored data field.
		byte[] result = new byte[dataIn.length];
		System.arraycopy(dataIn, 0, result, 0, dataIn.length);
		return result;
	}
}
