/*
 * Models one frame of a fragmented APDU exchange: a one-byte header followed by at most 19 body
 * bytes. The header packs a type into its top three bits and a counter into its low five.
 * parseFragment splits a received frame into these parts and toBytes rebuilds it, so the two undo
 * each other while the counter stays within 0..31. Equality and hashing compare type, counter and
 * body contents.
 */
package com.fennevio.mk.bleconfigapp.fragment;

import com.fennevio.mk.bleconfigapp.utils.HexUtils;

import java.util.Arrays;

public class ProtocolV1Fragment {
    /**
     * Mask that keeps the low five header bits, which hold the counter; e.g. header 0x83 gives
     * counter 3.
     */
    private static final int COUNTER_BITS_FILTER = 31;
    static final int FRAGMENT_BODY_MAX_SIZE = 19;
    static final int END_OF_TRANSACTION = 1;
    private final byte[] body;
    private final int counter;
    private final Type type;

    public static ProtocolV1Fragment parseFragment(byte[] bytes) {
        // Needs at least one byte, since bytes[0] is read unconditionally; a one-byte frame yields
        // an empty body.
        return new ProtocolV1Fragment(Type.fromHeader(bytes[0]), bytes[0] & COUNTER_BITS_FILTER, bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : new byte[0]);
    }

    public ProtocolV1Fragment(Type type, int counter, byte ... body) {
        // The body array is stored as given, not copied, so later changes to it show through
        // body() and toBytes().
        if (body.length > FRAGMENT_BODY_MAX_SIZE) {
            throw new IllegalArgumentException("Fragment body max size exceeded. Allowed: " + FRAGMENT_BODY_MAX_SIZE + ", sent: " + body.length);
        }
        this.type = type;
        this.counter = counter;
        this.body = body;
    }

    public boolean isEndOfTransaction() {
        return this.type == Type.EXTENSION && this.counter == END_OF_TRANSACTION;
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[this.body.length + 1];
        // & binds tighter than |, so the counter's low eight bits are ORed into the type code;
        // e.g. INITIAL with counter 2 gives 0x82.
        bytes[0] = (byte)(this.type.code | this.counter & 255);
        System.arraycopy(this.body, 0, bytes, 1, this.body.length);
        return bytes;
    }

    public Type type() {
        return this.type;
    }

    public int counter() {
        return this.counter;
    }

    public byte[] body() {
        return this.body;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProtocolV1Fragment)) {
            return false;
        }
        ProtocolV1Fragment that = (ProtocolV1Fragment)o;
        if (this.counter != that.counter) {
            return false;
        }
        if (!Arrays.equals(this.body, that.body)) {
            return false;
        }
        return this.type == that.type;
    }

    public int hashCode() {
        int result = this.type != null ? this.type.hashCode() : 0;
        result = 31 * result + this.counter;
        result = 31 * result + (this.body != null ? Arrays.hashCode(this.body) : 0);
        return result;
    }

    public String toString() {
        return "ProtocolV1Fragment{type=" + this.type + ", counter=" + this.counter + ", body=" + HexUtils.toHex(this.body) + '}';
    }

    public static enum Type {
        INITIAL((byte) -128),
        INTERMEDIATE((byte) 0),
        FINAL((byte) 64),
        STAND_ALONE((byte) -64),
        EXTENSION((byte) -32);

        /**
         * Keeps the top three header bits, which fromHeader compares against each code; a pattern
         * matching no constant, such as 0x20, throws EnumConstantNotPresentException.
         */
        private static final byte TYPE_BIT_FILTER = -32;
        private final byte code;

        private Type(byte code) {
            this.code = code;
        }

        public static Type fromHeader(byte header) {
            Type[] types = Type.values();
            int count = types.length;
            int index = 0;
            while (index < count) {
                Type type = types[index];
                if (type.code == (header & TYPE_BIT_FILTER)) {
                    return type;
                }
                ++index;
            }
            throw new EnumConstantNotPresentException(Type.class, HexUtils.toHex((byte)(header & TYPE_BIT_FILTER)));
        }
    }
}
