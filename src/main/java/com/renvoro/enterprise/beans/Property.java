package com.renvoro.enterprise.beans;

/**
 * A name and value pair, such as one funArgs property of an ANS note.
 */
public class Property {

    private final String mName;

    private final String mValue;

    public Property(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
