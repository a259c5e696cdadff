/*
 * Supplies the pieces of Java Card source that a generator splices into a test applet class for
 * elliptic-curve keys, signatures and key agreement. getSupportCode gives static fields and helper
 * methods, getImports gives the javacard types they use, getDoTestCode gives switch cases 1 to 15
 * that decode a command buffer and call those helpers, and getFirstCase reports 16 as the number
 * after them. The generated helpers share static state, chiefly processingKey: the key-creation
 * cases set it and the domain-parameter cases write to it, so on card a create case must run
 * before the parameter cases it feeds.
 */
package com.sun.tck.jc.internal;

import java.util.ArrayList;

/**
 * ECDescriptor class is used to provide the support code, imports and
 * some information for do test cases generation.
 *
 */
public class ECDescriptor implements BaseClassDescriptor {
    /**
     * The returned text declares static fields and public methods, so it belongs inside a class
     * body, and it refers to CJCK_ status constants it does not declare, which the enclosing
     * generated class must provide. Every helper reports through a byte status instead of letting
     * CryptoException escape: during creation a NO_SUCH_ALGORITHM reason becomes 0x01 and any
     * other reason becomes a system-error code, while each set_ helper maps a CryptoException to a
     * CJCK_FAILn code. create_keyagreement2 fills ka1 and ka2 from two getInstance calls with the
     * same arguments and returns CJCK_FAIL if either is null.
     */
    public String getSupportCode(String root) {
        // Key creation first nulls its target field and processingKey, so after a failed build
        // they stay null, and the set_ helpers then skip the key call on a null key and still
        // return CJCK_PASS. A built key is accepted only if it has the requested type, its size
        // equals keyLength and it is not yet initialized. setPrivateKey and setPublicKey only
        // repoint processingKey at a key already built, which lets the same P, A, B, G, R and K
        // cases fill either key, whereas set_S always writes privateKey and set_W always writes
        // publicKey. set_K takes no length and reads two bytes at offset as a big-endian short, so
        // bytes 0x00 0x04 give K = 4.
        String code =
"    static ECPublicKey publicKey;\n" +
"    static ECPrivateKey privateKey;\n" +
"    static ECKey processingKey;\n" +
"    static Signature sig;\n" +
"    static KeyAgreement ka;\n" +
"    static KeyAgreement ka1;\n" +
"    static KeyAgreement ka2;\n" +
"\n" +
"    /*\n"+
"     * create an instance of Signature\n" +
"     */\n"+
"    public byte create_signature(byte algorithm, boolean externalAccess) {\n" +
"        try {\n" +
"            sig = Signature.getInstance(algorithm, externalAccess);\n" +
"            if (sig == null) {\n" +
"                return CJCK_FAIL;\n" +
"            }\n" +
"        } catch (CryptoException e) {\n" +
"            if (e.getReason() == CryptoException.NO_SUCH_ALGORITHM) {\n" +
"                return (byte)0x01;\n" +
"            } \n" +
"            return CJCK_SYSERR;\n" +
"        }\n" +
"        return CJCK_PASS;\n" +
"    }\n" +
"\n" +
"    /*\n" +
"     * create one instance of KeyAgreement\n" +
"     */\n" +
"    public byte create_keyagreement(byte algorithm, boolean externalAccess) {\n" +
"        try {\n" +
"             ka = KeyAgreement.getInstance(algorithm, externalAccess);\n" +
"             if (ka == null) {\n" +
"                return CJCK_FAIL;\n" +
"            }\n" +
"        } catch (CryptoException e) {\n" +
"            if (e.getReason() == CryptoException.NO_SUCH_ALGORITHM) {\n" +
"                return (byte)0x01;\n" +
"            } \n" +
"            return CJCK_SYSERR;\n" +
"        }\n" +
"        return CJCK_PASS;\n" +
"    }\n" +
"\n" +
"    /*\n" +
"     * create two instance of KeyAgreement\n" +
"     */\n" +
"    public byte create_keyagreement2(byte algorithm, boolean externalAccess) {\n" +
"        try {\n" +
"             ka1 = KeyAgreement.getInstance(algorithm, externalAccess);\n" +
"             ka2 = KeyAgreement.getInstance(algorithm, externalAccess);\n" +
"             if (ka1 == null || ka2 == null) {\n" +
"                return CJCK_FAIL;\n" +
"            }\n" +
"        } catch (CryptoException e) {\n" +
"            if (e.getReason() == CryptoException.NO_SUCH_ALGORITHM) {\n" +
"                return (byte)0x01;\n" +
"            } \n" +
"            return CJCK_SYSERR;\n" +
"        }\n" +
"        return CJCK_PASS;\n" +
"    }\n" +
"\n" +
"    /*\n"+
"     * create an instance of ECPrivateKey\n" +
"     */\n"+
"    public byte create_PrivateKey(short keyLength) {\n" +
"        privateKey = null;\n" +
"        processingKey = null;\n" +
"        Key key = null;\n" +
"        try {\n" +
"            key = KeyBuilder.buildKey(KeyBuilder.TYPE_EC_FP_PRIVATE, keyLength, false);\n" +
"            if (key == null || (!(key instanceof ECPrivateKey))) {\n" +
"                return CJCK_FAIL1;\n" +
"            }\n" +
"        } catch (CryptoException e) {\n" +
"            if (e.getReason() == CryptoException.NO_SUCH_ALGORITHM) {\n" +
"                return (byte)0x01;\n" +
"            } \n" +
"            return CJCK_SYSERR;\n" +
"        }\n" +
"        try {\n" +
"            if (key.getType() != KeyBuilder.TYPE_EC_FP_PRIVATE || \n" +
"                key.getSize() != keyLength || \n" +
"                key.isInitialized()) {\n" +
"                return CJCK_FAIL2;\n" +
"            }\n" +
"        } catch (CryptoException e) { \n" +
"            return CJCK_SYSERROR;\n" +
"        }\n" +
"        privateKey = (ECPrivateKey)key;\n" +
"        processingKey = privateKey;\n" +
"        return CJCK_PASS;\n" +
"    }\n" +
"\n" +
"    public byte setPrivateKey() {\n" +
"        processingKey = privateKey;\n" +
"        return CJCK_PASS;\n" +
"    }\n" +
"\n"+
"    /*\n"+
"     * create an instance of ECPublicKey\n" +
"     */\n"+
"    public byte create_PublicKey(short keyLength) {\n" +
"        publicKey = null;\n" +
"        processingKey = null;\n" +
"        Key key = null;\n" +
"        try {\n" +
"            key = KeyBuilder.buildKey(KeyBuilder.TYPE_EC_FP_PUBLIC, keyLength, false);\n" +
"            if (key == null || (!(key instanceof ECPublicKey))) {\n" +
"                return CJCK_FAIL1;\n" +
"            } \n" +
"        } catch (CryptoException e) {\n" +
"            if (e.getReason() == CryptoException.NO_SUCH_ALGORITHM) {\n" +
"                return (byte)0x01;\n" +
"            } \n" +
"            return CJCK_SYSERR;\n" +
"        }\n" +
"        try {\n" +
"            if (key.getType() != KeyBuilder.TYPE_EC_FP_PUBLIC || \n" +
"                key.getSize() != keyLength || \n" +
"                key.isInitialized()) {\n" +
"                return CJCK_FAIL2;\n" +
"            }\n" +
"        } catch (CryptoException e) { \n" +
"            return CJCK_SYSERROR;\n" +
"        }\n" +
"        publicKey = (ECPublicKey)key;\n" +
"        processingKey = publicKey;\n" +
"        return CJCK_PASS;\n" +
"    }\n" +
"\n" +
"    public byte setPublicKey() {\n" +
"        processingKey = publicKey;\n" +
"        return CJCK_PASS;\n" +
"    }\n" +
"\n" +
"    /**\n" +
"     * setup the ECDomain Parameters\n" +
"     */\n" +
"    public byte set_P(ECKey key, byte[] P, short offset, short length) {\n" +
"        try {\n" +
"            if (key != null) {\n" +
"                key.setFieldFP(P, offset, length);\n" +
"            }\n" +
"            return CJCK_PASS;\n" +
"        } catch (CryptoException e) {\n" +
"            return CJCK_FAIL3;\n" +
"        }\n" +
"    }\n" +
"\n" +
"    /**\n" +
"     * setup the ECDomain Parameters\n" +
"     */\n" +
"    public byte set_A(ECKey key, byte[] A, short offset, short length) {\n" +
"        try {\n" +
"            if (key != null) {\n" +
"                key.setA(A, offset, length);\n" +
"            }\n" +
"            return CJCK_PASS;\n" +
"        } catch (CryptoException e) {\n" +
"            return CJCK_FAIL4;\n" +
"        }\n" +
"    }\n" +
"\n" +
"    /**\n" +
"     * setup the ECDomain Parameters\n" +
"     */\n" +
"    public byte set_B(ECKey key, byte[] B, short offset, short length) {\n" +
"        try {\n" +
"            if (key != null) {\n" +
"                key.setB(B, offset, length);\n" +
"            }\n" +
"            return CJCK_PASS;\n" +
"        } catch (CryptoException e) {\n" +
"            return CJCK_FAIL5;\n" +
"        }\n" +
"    }\n" +
"\n" +
"    /**\n" +
"     * setup the ECDomain Parameters\n" +
"     */\n" +
"    public byte set_G(ECKey key, byte[] G, short offset, short length) {\n" +
"        try {\n" +
"            if (key != null) {\n" +
"                key.setG(G, offset, length);\n" +
"            }\n" +
"            return CJCK_PASS;\n" +
"        } catch (CryptoException e) {\n" +
"            return CJCK_FAIL6;\n" +
"        }\n" +
"    }\n" +
"\n" +
"     /**\n" +
"     * setup the ECDomain Parameters\n" +
"     */\n" +
"    public byte set_R(ECKey key, byte[] R, short offset, short length) {\n" +
"        try {\n" +
"            if (key != null) {\n" +
"                key.setR(R, offset, length);\n" +
"            }\n" +
"            return CJCK_PASS;\n" +
"        } catch (CryptoException e) {\n" +
"            return CJCK_FAIL7;\n" +
"        }\n" +
"    }\n" +
"\n" +
"     /**\n" +
"     * setup the ECDomain Parameters\n" +
"     */\n" +
"    public byte set_K(ECKey key, byte[] K, short offset) {\n" +
"        try {\n" +
"            if (key != null) {\n" +
"                key.setK(Util.makeShort(K[(short)(offset)],\n" +
"                                        K[(short)(offset + 1)]));\n" +
"            }\n" +
"            return CJCK_PASS;\n" +
"        } catch (CryptoException e) {\n" +
"            return CJCK_FAIL8;\n" +
"        }\n" +
"    }\n" +
"\n" +
"    public byte set_S(byte[] S, short offset, short length) {\n" +
"        try {\n" +
"            if (privateKey != null) {\n" +
"                privateKey.setS(S, offset, length);\n" +
"            } \n" +
"            return CJCK_PASS;\n" +
"        } catch (CryptoException e) {\n" +
"            return CJCK_FAIL9;\n" +
"        }\n" +
"    }\n" +
"\n" +
"    public byte set_W(byte[] W, short offset, short length) {\n" +
"        try {\n" +
"            if (publicKey != null) {\n" +
"                publicKey.setW(W, offset, length);\n" +
"            } \n" +
"            return CJCK_PASS;\n" +
"        } catch (CryptoException e) {\n" +
"            return CJCK_FAIL9;\n" +
"        }\n" +
"    }\n";
       return code;
    }

    /** Gets the imports needed by the provided support code. */
    public ArrayList getImports(String root) {
        // Each name is a type the generated helpers refer to; Util is listed for Util.makeShort,
        // which set_K and cases 4 and 5 of getDoTestCode call. A new list is built on each call,
        // so a caller can add to it without affecting later calls.
        ArrayList retVal = new ArrayList();
        retVal.add("javacard.security.ECKey");
        retVal.add("javacard.security.Key");
        retVal.add("javacard.security.ECPublicKey");
        retVal.add("javacard.security.ECPrivateKey");
        retVal.add("javacard.security.Signature");
        retVal.add("javacard.framework.Util");
        retVal.add("javacard.security.KeyAgreement");
        retVal.add("javacard.security.KeyBuilder");
        retVal.add("javacard.security.CryptoException");
        return retVal;
    }

    
    /** Gets the code for the body of the process method. */
    public String getDoTestCode(String root) {
        // Only case labels and their statements are returned, so the text must sit inside a switch
        // in a method that declares buffer, offset and length. Cases 1 to 5 need two data bytes
        // and return CJCK_SYSERR when length is below 2. For cases 1 to 3 the first byte is the
        // algorithm and any nonzero second byte makes externalAccess true; cases 4 and 5 join the
        // two bytes into a big-endian key length, so 0x01 0x00 requests 256 bits. Cases 6 to 13
        // pass the whole data range to a setter, and 14 and 15 only switch processingKey.
        return 
"            case 1:\n"+
"                if (length < 2) {\n" +
"                    return CJCK_SYSERR;\n" +
"                }\n" +
"                return create_signature(buffer[(short)offset],\n" +
"                                        buffer[(short)(offset+1)] != 0);\n" +
"            case 2:\n"+
"                 if (length < 2) {\n" +
"                    return CJCK_SYSERR;\n" +
"                }\n" +
"                return create_keyagreement(buffer[(short)offset],\n" +
"                                           buffer[(short)(offset+1)] != 0);\n" +
"             case 3:\n" +
"                 if (length < 2) {\n" +
"                    return CJCK_SYSERR;\n" +
"                }\n" +
"                return create_keyagreement2(buffer[(short)offset],\n" +
"                                            buffer[(short)(offset+1)] != 0);\n" +
"            case 4:\n" +
"                if (length < 2) {\n" +
"                    return CJCK_SYSERR;\n" +
"                }\n" +
"                return create_PrivateKey(Util.makeShort(buffer[(short)(offset)],\n" +
"                                                        buffer[(short)(offset + 1)]));\n" +
"            case 5:\n" +
"                if (length < 2) {\n" +
"                    return CJCK_SYSERR;\n" +
"                }\n" +
"                return create_PublicKey(Util.makeShort(buffer[(short)(offset)],\n" +
"                                                       buffer[(short)(offset + 1)]));\n" +
"            case 6:\n" +
"                return set_P(processingKey, buffer, offset, length);\n" +
"            case 7:\n" +
"                return set_A(processingKey, buffer, offset, length);\n" +
"            case 8:\n" +
"                return set_B(processingKey, buffer, offset, length);\n" +
"            case 9:\n" +
"                return set_G(processingKey, buffer, offset, length);\n" +
"            case 10:\n" +
"                return set_R(processingKey, buffer, offset, length);\n" +
"            case 11:\n" +
"                return set_K(processingKey, buffer, offset);\n" +
"            case 12:\n" +
"                return set_S(buffer, offset, length);\n" +
"            case 13:\n" +
"                return set_W(buffer, offset, length);\n" +
"            case 14:\n" +
"                return setPrivateKey();\n" +
"            case 15:\n" +
"                return setPublicKey();\n";
    }

    /** Gets the first test case available. */
    public int getFirstCase(String root) {
        // getDoTestCode takes case numbers 1 to 15, so 16 is the lowest number left free after
        // them.
        return 16;
    }
}
