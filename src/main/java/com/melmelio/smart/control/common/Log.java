/*
 * Static logging facade over android.util.Log that puts a caller label in front of each message
 * and drops calls below a global threshold. Each level method checks the shared level field,
 * builds the text through formatLog and writes it under the shared tag. Both fields are global
 * mutable state changed by setLevel and setTag, and the tag stays "TAG_UNSET" until setTag is
 * called.
 */
package com.melmelio.smart.control.common;

public abstract class Log {

  /**
   * Threshold in android.util.Log priorities, from VERBOSE 2 up to ERROR 6; a call is logged when
   * its priority is at or above this value, so the VERBOSE default lets everything through.
   */
  public static int level = android.util.Log.VERBOSE;

  public static String tag = "TAG_UNSET";

  public static void d(Object object, String message, Object... args) {
    // With level set to WARN (5), DEBUG (3) falls below the threshold and this call is skipped,
    // while w and e still log.
    if (level <= android.util.Log.DEBUG) {
      android.util.Log.d(tag, formatLog(object, message, args));
    }
  }

  public static void d(Object object, Throwable throwable, String message, Object... args) {
    if (level <= android.util.Log.DEBUG) {
      android.util.Log.d(tag, formatLog(object, message, args), throwable);
    }
  }

  public static void e(Object object, String message, Object... args) {
    if (level <= android.util.Log.ERROR) {
      android.util.Log.e(tag, formatLog(object, message, args));
    }
  }

  public static void e(Object object, Throwable throwable, String message, Object... args) {
    if (level <= android.util.Log.ERROR) {
      android.util.Log.e(tag, formatLog(object, message, args), throwable);
    }
  }

  /**
   * The log format is: (Caller class simple name)(:) (message).
   */
  public static String formatLog(Object object, String message, Object... args) {
    // A String object is used as the label itself, any other object gives its class simple name,
    // and null gives no prefix; for example ("Scan", "found %d", 3) yields "Scan: found 3". A null
    // message leaves only the prefix.
    String formattedLog = String.format("%s%s",
            (object instanceof String ? object + ": " : (object != null ? object.getClass().getSimpleName() + ": " : "")),
            (message != null ? String.format(message, args) : ""));

    return formattedLog;
  }

  public static int getLevel() {
    return level;
  }

  public static String getTag() {
    return tag;
  }

  public static void i(Object object, String message, Object... args) {
    if (level <= android.util.Log.INFO) {
      android.util.Log.i(tag, formatLog(object, message, args));
    }
  }

  public static void i(Object object, Throwable throwable, String message, Object... args) {
    if (level <= android.util.Log.INFO) {
      android.util.Log.i(tag, formatLog(object, message, args), throwable);
    }
  }

  public static void setLevel(int level) {
    Log.level = level;
  }

  public static void setTag(String tag) {
    Log.tag = tag;
  }

  public static void v(Object object, String message, Object... args) {
    if (level <= android.util.Log.VERBOSE) {
      android.util.Log.v(tag, formatLog(object, message, args));
    }
  }

  public static void v(Object object, Throwable throwable, String message, Object... args) {
    if (level <= android.util.Log.VERBOSE) {
      android.util.Log.v(tag, formatLog(object, message, args), throwable);
    }
  }

  public static void w(Object object, String message, Object... args) {
    if (level <= android.util.Log.WARN) {
      android.util.Log.w(tag, formatLog(object, message, args));
    }
  }

  public static void w(Object object, Throwable throwable, String message, Object... args) {
    if (level <= android.util.Log.WARN) {
      android.util.Log.w(tag, formatLog(object, message, args), throwable);
    }
  }
}
