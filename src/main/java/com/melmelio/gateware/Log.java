package com.melmelio.gateware;

/**
 * Utility class to manage logs.
 * 
 * This class just create a wrapper to log on the logcat. It add a default TAG, prevent java command from been executed when debugging level is not reached (this is a minor improvement)
 */
public abstract class Log {

    public static int level = android.util.Log.VERBOSE;
    public static String tag = "TAG_UNSET";

    /**
     * Format a debug message, without writing it to the logcat
     * 
     * @param caller The instance that call the method
     * @param msg The message to format
     */
    public static void d(Object caller, String msg, Object... param) {
        if (level <= android.util.Log.DEBUG) {
            formatLog(caller, msg, param);
        }
    }

    /**
     * Display an error message
     * 
     * @param caller The instance that call the method
     * @param msg The message to display
     */
    public static void e(Object caller, String msg, Object... param) {
        if (level <= android.util.Log.ERROR) {
            android.util.Log.e(tag, formatLog(caller, msg, param));
        }
    }

    public static String formatLog(Object caller, String msg, Object... param) {
        String callerTag = "";

        if (caller instanceof String) {
            callerTag = caller + ": ";
        } else if (caller != null) {
            callerTag = caller.getClass().getSimpleName() + ": ";
        }

        if (param.length > 0) {
            return String.format("%s%s", callerTag, String.format(msg, param));
        } else {
            return callerTag + msg;
        }
    }

    /**
     * Return the current logging level
     * 
     * @return log level
     */
    public static int getLevel() {
        return level;
    }

    /**
     * Return the tag that appear in each log and display with it
     * 
     * @return log tag
     */
    public static String getTag() {
        return tag;
    }

    /**
     * Format an info message, without writing it to the logcat
     * 
     * @param caller The instance that call the method
     * @param msg The message to format
     */
    public static void i(Object caller, String msg, Object... param) {
        if (level <= android.util.Log.INFO) {
            formatLog(caller, msg, param);
        }
    }

    /**
     * Set the logging level for the module
     * 
     * @param level The logging level to use from the level defined in android util Log class
     */
    public static void setLevel(int level) {
        com.melmelio.gateware.Log.level = level;
    }

    /**
     * Set the tag that appear in each log and display with it
     * 
     * @param tag The log tag for this module
     */
    public static void setTag(String tag) {
        Log.tag = tag;
    }
    
    /**
     * Format a verbose message, without writing it to the logcat
     * 
     * @param caller The instance that call the method
     * @param msg The message to format
     */
    public static void v(Object caller, String msg, Object... param) {
        if (level <= android.util.Log.VERBOSE) {
            formatLog(caller, msg, param);
        }
    }

    /**
     * Format a warning message, without writing it to the logcat
     * 
     * @param caller The instance that call the method
     * @param msg The message to format
     */
    public static void w(Object caller, String msg, Object... param) {
        if (level <= android.util.Log.WARN) {
            formatLog(caller, msg, param);
        }
    }

    /**
     * Format a debug message, without writing it to the logcat
     * 
     * @param caller The instance that call the method
     * @param msg The message to format
     * @param t Throwable to display from
     */
    public static void d(Object caller, Throwable t, String msg, Object... param) {
        if (level <= android.util.Log.DEBUG) {
            formatLog(caller, msg, param);
        }
    }

    /**
     * Display an error message
     * 
     * @param caller The instance that call the method
     * @param msg The message to display
     * @param t Throwable to display from
     */
    public static void e(Object caller, Throwable t, String msg, Object... param) {
        if (level <= android.util.Log.ERROR) {
            android.util.Log.e(tag, formatLog(caller, msg, param), t);
        }
    }

    /**
     * Format an info message, without writing it to the logcat
     * 
     * @param caller The instance that call the method
     * @param msg The message to format
     * @param t Throwable to display from
     */
    public static void i(Object caller, Throwable t, String msg, Object... param) {
        if (level <= android.util.Log.INFO) {
            formatLog(caller, msg, param);
        }
    }

    /**
     * Format a verbose message, without writing it to the logcat
     * 
     * @param caller The instance that call the method
     * @param msg The message to format
     * @param t Throwable to display from
     */
    public static void v(Object caller, Throwable t, String msg, Object... param) {
        if (level <= android.util.Log.VERBOSE) {
            formatLog(caller, msg, param);
        }
    }

    /**
     * Format a warning message, without writing it to the logcat
     * 
     * @param caller The instance that call the method
     * @param msg The message to format
     * @param t Throwable to display from
     */
    public static void w(Object caller, Throwable t, String msg, Object... param) {
        if (level <= android.util.Log.WARN) {
            formatLog(caller, msg, param);
        }
    }
}
