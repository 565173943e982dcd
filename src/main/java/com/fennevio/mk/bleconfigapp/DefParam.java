/*
 * Holds the fixed description of one configuration parameter: display name, allowed values,
 * whether its length is fixed, its byte length, whether it may be edited, and its byte order.
 * ExtendedParameter reads it only through these getters.
 */
package com.fennevio.mk.bleconfigapp;

class DefParam {

    private String name;
    /**
     * A null or empty array means ExtendedParameter.setNewValue accepts any value that passes its
     * other checks.
     */
    private String[] values;
    private boolean fixed, edit, littleEndian;
    private byte length;


    public DefParam(String paramName, String[] values, boolean fixedLength, byte paramLength, boolean editable, boolean isLittleEndian) {
        this.name = paramName;
        this.values = values;
        this.fixed = fixedLength;
        this.length = paramLength;
        this.edit = editable;
        this.littleEndian = isLittleEndian;
    }

    public String getName() {
        return name;
    }

    public String[] getValues() {
        return values;
    }

    public boolean isFixed() {
        return fixed;
    }

    public byte getLength() {
        return length;
    }

    public boolean isEdit() {
        return edit;
    }

    public boolean isLittleEndian() {
        return littleEndian;
    }

}
