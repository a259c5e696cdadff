/*
 * Maps one-byte tags to TLV classes and creates TLV objects from them. create(tag) looks up the
 * class by the tag's low byte, falling back to ConstructedTLV or RawTLV as TLVUtils.isConstructed
 * decides. It then instantiates the class through its no-argument constructor, passes the stored
 * card to CardHolder instances, swaps in the tag-name bundle when one is set and finally sets the
 * tag. The no-argument and Card constructors register the same seven classes; the boolean
 * constructor given true leaves the table empty.
 */
package com.sun.tck.bvtool.tlv;

import com.sun.tck.bvtool.etsi.ProactiveCommandTLV;
import com.sun.tck.bvtool.securedpacket.CAPDUTLV;
import com.sun.tck.bvtool.securedpacket.CommandPacket;
import com.sun.tck.bvtool.securedpacket.CommandScriptingTemplate;
import com.sun.tck.bvtool.securedpacket.RAPDUTLV;
import com.sun.tck.bvtool.securedpacket.ResponsePacket;
import com.sun.tck.bvtool.securedpacket.ResponseScriptingTemplate;
import com.sun.tck.bvtool.terminal.Card;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * This class creates Class TLV according list of
 * registered classes.
 *
 */
public class TLVPrototypeFactory implements CardHolder {

    private Card card;

    public TLVPrototypeFactory() {
        // A null can only match the Card parameter, so this registers the defaults with no card.
        this(null);
    }

    public TLVPrototypeFactory(boolean empty) {
        if (!empty) {
            registerClass((byte) 0xAA, CommandScriptingTemplate.class);
            registerClass((byte) 0x01, CommandPacket.class);
            registerClass((byte) 0x22, CAPDUTLV.class);
            registerClass((byte) 0x23, RAPDUTLV.class);
            registerClass((byte) 0xAB, ResponseScriptingTemplate.class);
            registerClass((byte) 0x02, ResponsePacket.class);
            registerClass((byte) 0xD0, ProactiveCommandTLV.class);
        }
    }

    public TLVPrototypeFactory(Card card) {
        this.card = card;
        registerClass((byte) 0xAA, CommandScriptingTemplate.class);
        registerClass((byte) 0x01, CommandPacket.class);
        registerClass((byte) 0x22, CAPDUTLV.class);
        registerClass((byte) 0x23, RAPDUTLV.class);
        registerClass((byte) 0xAB, ResponseScriptingTemplate.class);
        registerClass((byte) 0x02, ResponsePacket.class);
        registerClass((byte) 0xD0, ProactiveCommandTLV.class);
    }

    private HashMap<Long, Class> prototypes = new HashMap();

    public void init(Card card) {
        this.card = card;
    }

    public ConstantBundle getTagNames() {
        return tagNames;
    }

    public void setTagNames(ConstantBundle tagNames) {
        this.tagNames = tagNames;
    }

    private ConstantBundle tagNames;

    public TLV create(Class cl) throws InstantiationException, InvocationTargetException, IllegalAccessException {
        if (cl == null) {
            return null;
        }
        TLV tlv = (TLV) cl.newInstance();
        if (tlv instanceof CardHolder) {
            ((CardHolder) tlv).init(card);
        }
        return tlv;
    }

    public void registerClass(byte tag, Class cl) {
        // Masking keeps keys in 0..255, so a negative byte such as 0xAA matches the masked lookup
        // in find.
        prototypes.put(new Long(((long) tag) & 0xff), cl);
    }


    public long readTag(TLVBuffer in) throws EncodingException {
        long l = 0;
        int c = in.read();
        // If the low five bits are not all ones, this is a one-byte tag and is returned unchanged.
        if ((c & 0x1f) != 0x1f) {
            return c;
        }
        // Each following byte adds seven bits until one has bit 8 clear, and the first byte is
        // dropped. For example, 1F 81 02 gives (1 << 7) | 2 = 0x82.
        while (true) {
            c = in.read();
            l <<= 7;
            l |= (long) (c & 0x7f);
            if ((c & 0x80) == 0) {
                break;
            }
        }
        return l;
    }

    public TLV create(long tag) throws InstantiationException, InvocationTargetException, IllegalAccessException, EncodingException {
        return create(tag, tagNames);
    }

    public TLV create(long tag, ConstantBundle constants) throws InstantiationException, InvocationTargetException, IllegalAccessException, EncodingException {
        TLV tlv = create(find(tag));
        if (constants != null) {
            tlv.constants = constants;
        }
        // The tag is cut to its low byte, and setTag throws if the created class already fixed a
        // different tag.
        tlv.setTag((byte) tag, null);
        return tlv;
    }

    private Class find(long tag) {
        // Only the low byte selects the class, so 0x182 finds the entry for 0x82.
        Class retVal = prototypes.get(new Long(0xff & tag));
        if (retVal != null) {
            return retVal;
        }
        return TLVUtils.isConstructed(tag) ? ConstructedTLV.class : RawTLV.class;
    }

}
