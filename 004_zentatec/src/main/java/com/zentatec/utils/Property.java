package com.zentatec.utils;

/**
 * One element of a PropertyList: a name and a value, the value a String (from a name=value
 * line) or a nested PropertyList (from a tagged section).
 */
public class Property {
    private String name;
    private Object value;

    public Property(String name,Object value) {
        this.name=name;
        this.value=value;
    }

    public String getName() {return name;}
    public void setName(String name) {this.name=name;}

    public Object getValue() {return value;}
    public void setValue(Object value) {this.value=value;}
}
