/*
 * A lazily created singleton that implements ICustomVariables and adds no members.
 * getCustomVariables returns the shared instance, and the private constructor prevents any other
 * creation.
 */
package com.renvoro.enterprise.utils;

public class CustomVariables implements ICustomVariables {
    private static Logger mLogger = Logger.getLogger(CustomVariables.class);

    private static ICustomVariables mThis = null;

    public static ICustomVariables getCustomVariables() {
        if (mThis == null)
            mThis = new CustomVariables();
        return mThis;
    }

    private CustomVariables() {

    }

}
