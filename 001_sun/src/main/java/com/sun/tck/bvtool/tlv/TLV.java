package com.sun.tck.bvtool.tlv;

import com.sun.tck.bvtool.etsi.ETSITags;
import com.sun.tck.me.utils.Utils;

/**
 * This represents class for Type Length Value entity.
 *
 */
public abstract class TLV extends TreeNodeImpl implements Encodable {

    public final static byte UNDEFINED = 0x00;

    public void addByte(String name, int byteValue) {
        this.add(name, new TreeNode.Data(name, byteValue));
    }

    private byte tag = UNDEFINED;

    /**
     * Sets up the tag. This method can be used to set the tag externally if the tag
     * is constant.
     *
     * @param tag
     * @param name
     */
    protected void setTagInternal(byte tag, String name) {
        this.tag = tag;

        // An explicit name always wins and gets the hex tag appended, e.g. "X(0xd0)"; without one,
        // a name from the bundle is used only if no name was set before.
        if (this.name == null && name == null) {
            this.name = constants.find(tag);
        } else if (name != null) {
            this.name = name + "(0x" + Integer.toHexString(tag & 0xff) + ")";
        }

    }

    /**
     * Name of this TLV
     */
    protected String name;

    /**
     * Sets the tag of this object. The method checks whether the tag is not set already.
     *
     * @param tag
     * @throws EncodingException if tag is already set and differs after this call.
     */
    public void setTag(byte tag, String name) throws EncodingException {

        // A set tag may be repeated but not changed. UNDEFINED (0x00) counts as unset, so a tag of
        // 0 can always be replaced.
        if ((this.tag != UNDEFINED) && (this.tag != tag)) {
            throw new EncodingException("Inconsistent. Expected tag: 0x" + Integer.toHexString(this.tag & 0xff) +
                    " Found 0x" + Integer.toHexString(tag & 0xff));
        }
        setTagInternal(tag, name);
    }

    /**
     * Per-instance bundle; TLVPrototypeFactory may swap it before setTag so the name comes from
     * its own constants.
     */
    protected ConstantBundle constants = new ConstantBundle(false, ETSITags.class);

    public TLVPrototypeFactory getFactory() {
        return factory;
    }

    public void setFactory(TLVPrototypeFactory factory) {
        this.factory = factory;
    }

    private TLVPrototypeFactory factory;

    public TLV() {
        super(null, "TLV");
    }


    /**
     * Override this method to generate the data
     * for an object
     *
     * @throws Exception
     */
    protected abstract void writeData(TLVBuffer out) throws Exception;

    public byte getTag() {
        return tag;
    }

    public void encode(TLVBuffer buff) throws EncodingException {
        try {
            byte type = tag;
            buff.write(type);
            // Reserves one length byte right after the tag and moves the position past it;
            // writeData writes the value after that slot.
            TLVBuffer lengthPointer = buff.createChild(1);
            writeData(buff);
            // The length counts from just after the reserved slot to the current position, e.g.
            // three value bytes give 3.
            TLVUtils.writeLength(lengthPointer, buff.getPos() - lengthPointer.end());
        } catch (EncodingException e) {
            // EncodingException passes through unwrapped; any other exception is wrapped with its
            // cause.
            throw e;
        } catch (Exception e) {
            throw new EncodingException("Encoding problem:", e);
        }
    }

    /**
     * Parses data contained in the buffer and sets up the object.
     *
     * @param in
     * @throws Exception
     */
    public abstract void decodeData(TLVPrototypeFactory processor, TLVBuffer in) throws Exception;

    public void decode(TLVPrototypeFactory processor, TLVBuffer in) throws EncodingException {
        try {
            // Only the low byte of the tag is kept, even when readTag returns a larger value.
            tag = (byte) TLVUtils.readTag(in);

            int length = TLVUtils.readLength(in);

            String hex = Integer.toHexString(tag & 0xff);

            // decodeData sees a window of exactly length bytes; createChild also moves this
            // buffer's position past that window, so the next decode starts after it.
            decodeData(processor, in.createChild(length));
        } catch (EncodingException e) {
            throw e;
        } catch (Exception e) {
            throw new EncodingException("Can not parse TLV." ,e);
        }

    }

    /**
     * Without an explicit name, falls back to a lookup in ETSITags.
     */
    public String getName() {
        return name == null ? Utils.findName(tag, ETSITags.class) : name;
    }

    public byte[] toByteArray() throws EncodingException {
        return TLVUtils.encode(this);
    }

    @Override
    protected StringBuffer toStringHeader() {
        return new StringBuffer(this.getClass().getSimpleName()).append("{Tag=").append(getName());
    }

    @Override
    public Object value() {
        return this;
    }

}
