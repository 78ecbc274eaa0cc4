/*
 * Thin wrapper over Android's Log that tags each message with the owning class's full name. It
 * prefixes every message with the current time as a java.sql.Timestamp string. Each getLogger call
 * builds a new instance, so no state is shared between loggers.
 */
package com.renvoro.enterprise.utils;

import android.util.Log;

import java.sql.Timestamp;
import java.util.Date;

public class Logger {
	private Class<?> clazz;

    public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz);
    }

	private Logger(Class<?> clazz) {
		this.clazz = clazz;
	}

	/**
	 * Only the exception's message is logged, not its stack trace.
	 */
	public void error (Exception e)
	{
		Timestamp ts = new Timestamp((new Date()).getTime());
		Log.e(clazz.getName(), ( ts + " " + e.getMessage() ));
	}

	public void error (String text, Exception e)
	{
		Timestamp ts = new Timestamp((new Date()).getTime());
		Log.e(clazz.getName(), ( ts + " " + text + ":" + e.getMessage() ));
	}

    public void error (String text)
    {
    	Timestamp ts = new Timestamp((new Date()).getTime());
		Log.e(clazz.getName(), ( ts + " " + text ));
    }

	public void warn (String text)
	{
		Timestamp ts = new Timestamp((new Date()).getTime());
		Log.w(clazz.getName(), ( ts + " " + text ));
	}
	
    public void info (String text)
    {
    	Timestamp ts = new Timestamp((new Date()).getTime());
		Log.i(clazz.getName(), ( ts + " " + text ));
    }
    
    public void debug (String text)
    {
    	Timestamp ts = new Timestamp((new Date()).getTime());
		Log.d(clazz.getName(), ( ts + " " + text ));
    }

    /**
     * Returns the method name at stack index i + 1 of the current thread. An index past the end of
     * the stack throws ArrayIndexOutOfBoundsException.
     */
    public static String getMethodName(int i){
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        return ste[i + 1].getMethodName();
    }
}
