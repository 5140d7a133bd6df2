/*
 * Holds one type string and one value string. Both start empty, so a getter never returns null
 * before a set, though a set may store null.
 */
package it.swt.smartpager.Classes;

/**
 * One type/value pair of a device or real-time parameter, as listed by RowParameterAdapter.
 */
public class Parameter {
    private String type = "";
    private String value = "";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
