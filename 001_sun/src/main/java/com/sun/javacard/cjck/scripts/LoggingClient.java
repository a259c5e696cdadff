/*
 * Turns a binary log dump from a card into readable text lines, each written to both an output
 * writer and a reference writer. The constructor loads a properties table that maps message, file
 * and exception ids to format strings and names. parseLog walks the bytes as a sequence of
 * records, collecting messages plus a table of referenced values, and readParam decodes each
 * tagged parameter, rendering exceptions through the built-in exception table or the loaded
 * properties. References in message arguments are replaced only after the whole buffer is read, so
 * a value record may come after the message that refers to it.
 */
package com.sun.javacard.cjck.scripts;

import com.sun.javacard.cjck.I18n;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Provides Java Card Logging<BR>
 * <PRE>
 * Decodes logged bytes into human-readable messages.
 * </PRE>
 */
public class LoggingClient {

    /**
     * Classpath resource loaded into messages by the constructor; the prefixes below are put in
     * front of numeric ids to form its keys, e.g. FILE_PREFIX with id 12 gives the key "File.12".
     */
    public static final String MESSAGES_RESOURCE = "com/sun/tck/logging/messages.properties";
    public static final String MESSAGE_PREFIX = "Message.value.";
    public static final String FILE_PREFIX = "File.";
    public static final String EXCEPTION_PREFIX = "Exception.";
    /**
     * Returned for id 0; Message.toString compares its format to this constant by identity, so
     * only this exact instance triggers the raw argument dump.
     */
    public static final String UNKNOWN = "UNKNOWN";

    // Properties with message definitions
    public Properties messages = new Properties();

    /**
     * Defaults to true, so headers carry source file and line unless setDebugMode(false) is called
     * before parseLog builds the messages.
     */
    private boolean isDebug = true;
    private PrintWriter out;
    private PrintWriter ref;


    public LoggingClient(PrintWriter out, PrintWriter ref) {
        this.out = out;
        this.ref = ref;
        // getClassLoader returns null for classes of the bootstrap loader, so the system loader is
        // used instead to find the resource.
        ClassLoader loader = getClass().getClassLoader();
        loader = (loader != null) ? loader : ClassLoader.getSystemClassLoader();
        InputStream stream = null;
        try {
            stream = loader.getResourceAsStream(MESSAGES_RESOURCE);
            messages.load(stream);
        } catch (IOException e) {
            // A load failure is reported on both writers and construction goes on with whatever
            // entries were read, so later lookups may return null.
            ref(I18n.getString("can.not.load.messages",
                                MESSAGES_RESOURCE,
                                e));
        } finally {
            // Errors while closing the stream are ignored, since the properties are already loaded
            // or the failure already reported.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void setDebugMode(boolean isDebug) {
        this.isDebug = isDebug;
    }

    /**
     * Each line goes to both writers, keeping the output and the reference log identical.
     */
    public void ref(String s) {
        out.println(s);
        ref.println(s);
    }

    /**
     * Returns message header by id
     * @param id ID of the logged message
     */
    private String getMessageHeader(int id) {
        // An id with no "Message.value.<id>" key gives null, which makes the message render as
        // broken in Message.toString.
        return (id == 0) ? UNKNOWN
               : messages.getProperty(MESSAGE_PREFIX+id);
    }

    /**
     * Reads in log messages, updates reference log file
     * @param data byte array containing log messages
     */
    public void parseLog(byte[] data) {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ArrayList messages = new ArrayList();
        HashMap values = new HashMap();

        try {
            while (in.available() > 0) {
                // Read message, which is always two bytes
                int message_id = readShort(in);
                // An id of 0xffff marks a value record, not a message; for example bytes FF FF 03
                // 01 2A store Byte 0x2A under index 3, and a later REF_TAG argument 3 resolves to
                // it. A repeated index overwrites the earlier value.
                if (message_id == 0xffff) {
                    // A referenced value: index byte followed by a tagged parameter
                    values.put(new Integer(in.read()), readParam(in));
                } else {
                    // Message ID. Read the message and create a Message object
                    int argCount = in.read();
                    // The array is handed to the Message before it is filled; since it is the same
                    // array, the arguments read below still reach the message. A count of 0 gives
                    // a message with no arguments.
                    Object[] args = new Object[argCount];
                    Message msg = new Message(getDebugHeader(message_id),
                                          getMessageHeader(message_id),
                                          args);
                    messages.add(msg);

                    // Read arguments
                    for (int i=0; i<args.length; i++) {
                        args[i] = readParam(in);
                    }
                }
            }

            // Resolve references and print messages
            for (Iterator i=messages.iterator(); i.hasNext(); ) {
                Message current = (Message)i.next();
                // Resolution waits until every record is read, because a value record can follow
                // the message that refers to it.
                current.resolve(values);
                // Newlines from the debug header or the formatted text are followed by two spaces,
                // so continuation lines are indented like the first.
                ref("  " + current.toString().replaceAll("\n", "\n  "));
            }
        } catch (Exception e) {
            // Any exception while reading or printing stops the run; messages not yet printed are
            // dropped and the failure is reported on both writers.
            e.printStackTrace();
            ref(I18n.getString("can.not.parse.log", e));
        }
    }

    /**
     * In debug mode id 7 gives "Message from " plus the Message.file.7 and Message.line.7
     * properties and ":\n", so the text starts on its own line; otherwise the header is just
     * "Message: ".
     */
    private String getDebugHeader(int message_id) {
        StringBuffer retVal = new StringBuffer("Message");

        // Prepare message header comprising debug info if necessary
        if (isDebug) {
            retVal.append(" from ");
            retVal.append(messages.getProperty("Message.file."+message_id));
            retVal.append(':');
            retVal.append(messages.getProperty("Message.line."+message_id));
            retVal.append(":\n");
        } else {
            retVal.append(": ");
        }
        return retVal.toString();
    }

    public static final byte CLA_JCRE_TEST = (byte)0x80;
    public static final byte INS_DO_TESTS = (byte)0x20;

    /*
     * Parameter identifiers
     */
    public static final byte NULL_TAG        = (byte)0x00;
    public static final byte BYTE_TAG        = (byte)0x01;
    public static final byte BOOLEAN_TAG     = (byte)0x02;
    public static final byte SHORT_TAG       = (byte)0x03;
    public static final byte EXCEPTION_TAG   = (byte)0x05;
    public static final byte REF_TAG         = (byte)0x06;
    public static final byte VALUE_TAG       = (byte)0x07;

    /*
     * Modifier masks
     */
    public static final byte ARRAY_MASK        = (byte)0x80;

    /**
     * These codes match keys of the exceptions table below: 0x05, 0x21 and 0x22.
     */
    public static final short EXCEPTION = 0x05;
    public static final short CARD_EXCEPTION = 0x21;
    public static final short CARD_RUNTIME_EXCEPTION = 0x22;

    /**
     * Reads one tag byte, then its payload; array tags add ARRAY_MASK to a base tag and carry a
     * two-byte length before the elements, e.g. 81 00 02 0A 0B becomes "byte[2] {0xa, 0xb}". Tags
     * not listed, VALUE_TAG among them, return null and read no payload.
     */
    private Object readParam(ByteArrayInputStream in) throws IOException {
        int tag = in.read();
        int len = 0;
        switch(tag & 0xff) {
            case (NULL_TAG & 0xff):
                return null;
            case (BYTE_TAG & 0xff):
                return new Byte((byte)in.read());
            case (SHORT_TAG & 0xff):
                return new Short((short)readShort(in));
            case (BOOLEAN_TAG & 0xff):
                return new Boolean(in.read() != 0);
            case (EXCEPTION_TAG & 0xff):
                // Java evaluates arguments left to right, so the four shorts are taken as type,
                // reason, file id and line in stream order.
                return createException((short)readShort(in), (short)readShort(in), (short)readShort(in), (short)readShort(in));
            case (REF_TAG & 0xff):
                // A placeholder holding the index byte; Message.resolve swaps it for the stored
                // value after parsing.
                return new Reference(in.read());
            case ((BYTE_TAG | ARRAY_MASK) & 0xff):
                return readByteArray(in, readShort(in), true);
            case ((SHORT_TAG | ARRAY_MASK) & 0xff):
                return readShortArray(in, readShort(in), true);
            case ((BOOLEAN_TAG | ARRAY_MASK) & 0xff):
                return readBooleanArray(in, readShort(in));
            default:
                return null;
        }
    }

    /**
     * Any nonzero byte counts as true; the length is shown in the header, e.g. "boolean[2] {true,
     * false}".
     */
    private String readBooleanArray(InputStream in, int len) throws IOException {
        StringBuffer retVal = new StringBuffer("boolean[");
        retVal.append(Integer.toString(len));
        retVal.append("] {");
        for (int pos=0; pos<len; pos++) {
            retVal.append((in.read() == 0) ? "false" : "true");
            if (pos < len-1) {
                retVal.append(", ");
            }
        }
        retVal.append('}');
        return retVal.toString();
    }


    private String readByteArray(InputStream in, int len, boolean displayHex) throws IOException {
        StringBuffer retVal = new StringBuffer("byte[");
        retVal.append(Integer.toString(len));
        retVal.append("] {");
        for (int pos=0; pos<len; pos++) {
            if (displayHex) {
                retVal.append("0x");
                retVal.append(Integer.toHexString(in.read()));
            } else {
                retVal.append(Integer.toString(in.read()));
            }
            if (pos < len-1) {
                retVal.append(", ");
            }
        }
        retVal.append('}');
        return retVal.toString();
    }

    /**
     * Unlike the byte and boolean forms, the header omits the length; with displayHex each element
     * prints unsigned, e.g. FF FE becomes 0xfffe.
     */
    private String readShortArray(InputStream in, int len, boolean displayHex) throws IOException {
        StringBuffer retVal = new StringBuffer("short[] {");
        for (int pos=0; pos<len; pos++) {
            if (displayHex) {
                retVal.append("0x");
                retVal.append(Integer.toHexString(readShort(in)));
            } else {
                retVal.append(Integer.toString(readShort(in)));
            }
            if (pos < len-1) {
                retVal.append(", ");
            }
        }
        retVal.append('}');
        return retVal.toString();
    }

    /**
     * Big-endian and unsigned: bytes 01 2A give 0x012A (298), and FF FF gives 65535, which
     * parseLog compares with 0xffff.
     */
    private int readShort(InputStream in) throws IOException {
        return (in.read() << 8) | in.read();
    }

    private static class Message {
        private String debugHeader;
        private String format;
        private Object[] args;

        public Message(String debugHeader, String message, Object[] args) {
            format = message;
            this.args = args;
            this.debugHeader = debugHeader;
        }

        /**
         * Each Reference argument is replaced in place by the value stored under its index; an
         * index with no value record becomes null.
         */
        public void resolve(Map values) {
            for (int i=0; i<args.length; i++) {
                if (args[i] instanceof Reference) {
                    Reference ref = (Reference)args[i];
                    args[i] = values.get(new Integer(ref.getRef()));
                }
            }
        }

        public String toString() {
            try {
                // Identity comparison with UNKNOWN picks out id 0; a null format from a missing
                // property makes MessageFormat throw, and the catch prints the raw form marked as
                // broken.
                return (format == UNKNOWN) ?
                getInternalRepresentation("")
                : debugHeader +
                      MessageFormat.format(format, args);
            } catch (Exception e) {
                e.printStackTrace();
                return getInternalRepresentation("Broken message:");
            }
        }

        /**
         * With a non-debug header, an empty type and one argument 5 this gives: Message:
         * Format=UNKNOWN Args(1)=( "5" ).
         */
        private String getInternalRepresentation(String type) {
            StringBuffer retVal = new StringBuffer(debugHeader);
            retVal.append(type);
            retVal.append("Format=");
            retVal.append(format);
            retVal.append(" Args(");
            retVal.append(args.length);
            retVal.append(")=(");
            for (int i=0; i<args.length; i++) {
                retVal.append(" \"");
                retVal.append(String.valueOf(args[i]));
                retVal.append('"');
            }
            retVal.append(" )");
            return retVal.toString();
        }
    }

    private static class Reference {
        int ref;

        public Reference(int ref) {
            this.ref = ref;
        }

        int getRef() {
            return ref;
        }
    }

    private String createException(short excpType, short reason, short file, short line) {
        return getExceptionName(excpType) +
        "(reason=0x" +
        Integer.toHexString(reason & 0xffff) +
        ", in " +
        getFileName(file) +
        " at line " +
        (line & 0xffff) +
        ")";
    }

    private String getFileName(short id) {
        return (id == 0) ? UNKNOWN
               : (String)messages.get(FILE_PREFIX+(id & 0xffff));
    }

    /**
     * The built-in table is checked first, then the "Exception.<code>" property; a code found in
     * neither yields null, which prints as "null".
     */
    private String getExceptionName(int excpType) {
        excpType &= 0xffff;
        String retVal = (String)exceptions.get(new Integer(excpType));
        if (retVal == null) {
            // Not default exception
            retVal = (String)messages.getProperty(EXCEPTION_PREFIX+excpType);
        }
        return retVal;
    }

    /**
     * Keyed by the exception type code of an EXCEPTION_TAG parameter; 0xfe maps to the UNKNOWN
     * constant itself.
     */
    private static HashMap exceptions = new HashMap();
    static {
        exceptions.put(new Integer(0x01), "java.lang.ArithmeticException");
        exceptions.put(new Integer(0x02), "java.lang.ArrayIndexOutOfBoundsException");
        exceptions.put(new Integer(0x03), "java.lang.ArrayStoreException");
        exceptions.put(new Integer(0x04), "java.lang.ClassCastException");
        exceptions.put(new Integer(0x06), "java.lang.IndexOutOfBoundsException");
        exceptions.put(new Integer(0x07), "java.lang.NegativeArraySizeException");
        exceptions.put(new Integer(0x08), "java.lang.NullPointerException");
        exceptions.put(new Integer(0x0A), "java.lang.SecurityException");
        exceptions.put(new Integer(0x0B), "java.io.IOException");
        exceptions.put(new Integer(0x0C), "java.rmi.RemoteException");
        exceptions.put(new Integer(0x20), "javacard.framework.APDUException");
        exceptions.put(new Integer(0x23), "javacard.framework.ISOException");
        exceptions.put(new Integer(0x24), "javacard.framework.PINException");
        exceptions.put(new Integer(0x25), "javacard.framework.SystemException");
        exceptions.put(new Integer(0x26), "javacard.framework.TransactionException");
        exceptions.put(new Integer(0x27), "javacard.framework.UserException");
        exceptions.put(new Integer(0x30), "javacard.security.CryptoException");
        exceptions.put(new Integer(0x40), "javacard.framework.service.ServiceException");
        exceptions.put(new Integer(0x21), "javacard.framework.CardException");
        exceptions.put(new Integer(0x22), "javacard.framework.CardRuntimeException");
        exceptions.put(new Integer(0x09), "java.lang.RuntimeException");
        exceptions.put(new Integer(0x05), "java.lang.Exception");
        exceptions.put(new Integer(0xff), "java.lang.Throwable");
        exceptions.put(new Integer(0xfe), UNKNOWN);
    }

}
