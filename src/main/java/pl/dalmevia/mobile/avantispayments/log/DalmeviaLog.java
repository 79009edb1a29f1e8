/*
 * Static helpers that pass messages to android.util.Log at debug, error, info and warning level,
 * each behind its own level flag. Every call takes its tag from the first argument and puts
 * TAG_LOG before the message. With the flags as set, only e and w calls produce output; d and i
 * return without logging.
 */
package pl.dalmevia.mobile.avantispayments.log;

import android.util.Log;

/**
 * Wrapper for the Android logging methods.
 */
public abstract class DalmeviaLog
{
    /**
     * Master switch: each level flag below is ANDed with LOG, so setting this to false silences
     * every level.
     */
    public static final boolean LOG = true;

    /**
     * Debug and info are off. Price.getPriceAsInteger calls d, so its trace is dropped unless this
     * flag is set to true.
     */
    public static final boolean LOG_DEBUG = LOG && false;
    public static final boolean LOG_ERRORS = LOG && true;
    public static final boolean LOG_WARNINGS = LOG && true;
    public static final boolean LOG_INFO = LOG && false;

    /**
     * Evaluates to "(DalmeviaLog) ", the prefix placed before every logged message.
     */
    public static final String TAG_LOG = "(" + DalmeviaLog.class.getSimpleName() + ") ";

    /**
     * A String srcObject is used as the tag itself, and any other object gives its class's simple
     * name. A null srcObject fails the instanceof test and then throws NullPointerException on
     * getClass, but only when that level is enabled.
     */
    public static void d( Object srcObject, String msg )
    {
        if( LOG_DEBUG )
            Log.d( srcObject instanceof String ? (String) srcObject : srcObject.getClass().getSimpleName(),
                   TAG_LOG + msg );
    }


    public static void d( Object srcObject, String msg, Throwable e )
    {
        if( LOG_DEBUG )
            Log.d( srcObject instanceof String ? (String) srcObject : srcObject.getClass().getSimpleName(),
                   TAG_LOG + msg, e );
    }


    public static void e( Object srcObject, String msg )
    {
        if( LOG_ERRORS )
            Log.e( srcObject instanceof String ? (String) srcObject : srcObject.getClass().getSimpleName(),
                   TAG_LOG + msg );
    }


    public static void e( Object srcObject, String msg, Throwable e )
    {
        if( LOG_ERRORS )
            Log.e( srcObject instanceof String ? (String) srcObject : srcObject.getClass().getSimpleName(),
                   TAG_LOG + msg, e );
    }


    public static void i( Object srcObject, String msg )
    {
        if( LOG_INFO )
            Log.i( srcObject instanceof String ? (String) srcObject : srcObject.getClass().getSimpleName(),
                   TAG_LOG + msg );
    }


    public static void i( Object srcObject, String msg, Throwable e )
    {
        if( LOG_INFO )
            Log.i( srcObject instanceof String ? (String) srcObject : srcObject.getClass().getSimpleName(),
                   TAG_LOG + msg, e );
    }


    public static void w( Object srcObject, String msg )
    {
        if( LOG_WARNINGS )
            Log.w( srcObject instanceof String ? (String) srcObject : srcObject.getClass().getSimpleName(),
                   TAG_LOG + msg );
    }


    public static void w( Object srcObject, String msg, Throwable e )
    {
        if( LOG_WARNINGS )
            Log.w( srcObject instanceof String ? (String) srcObject : srcObject.getClass().getSimpleName(),
                   TAG_LOG + msg, e );
    }


    /**
     * Appends the throwable's toString text to the prefix instead of passing it as a throwable, so
     * no stack trace is written.
     */
    public static void w( Object srcObject, Throwable e )
    {
        if( LOG_WARNINGS )
            Log.w( srcObject instanceof String ? (String) srcObject : srcObject.getClass().getSimpleName(),
                   TAG_LOG + e );
    }
}
