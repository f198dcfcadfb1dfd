package com.zalnoren.mbsa.impl.utils;

public class Logger {
    /**
     * Both flags are read from system properties once, when the class loads. Changing mbsa.debug
     * or mbsa.stacktrace afterwards has no effect.
     */
    public static final boolean DEBUG = Boolean.getBoolean("mbsa.debug");
    public static final boolean STACKTRACE = Boolean.getBoolean("mbsa.stacktrace");
    private static String MODULE = "[mBSA]";
    
    static long        timeBeg = System.currentTimeMillis();
    /**
     * Builds the line prefix: seconds since class load right-aligned to 6 characters, a dot,
     * milliseconds zero-padded to 3, then the thread hash as 8 hex digits. For example, 12345 ms
     * gives "    12.345  [0000abcd]".
     */
    public static String timeThPrefix(){
        long timeEnd = System.currentTimeMillis();
        long diff = timeEnd - timeBeg;
        String ds  = "" + (diff / 1000);
        String dms = "" + (diff % 1000);
        // Padding only adds characters, so values wider than the field are printed whole and not
        // cut.
        for(int i = 0, len = 6 - ds.length(); i < len; i++)  ds = (' ') + ds;
        for(int i = 0, len = 3 - dms.length(); i < len; i++)  dms = ('0') + dms;
        String thID = Integer.toHexString(Thread.currentThread().hashCode());
        for(int i = 0, len = 8 - thID.length(); i < len; i++)  thID = ('0') + thID;
        StringBuffer sb = new StringBuffer(64);
        sb.append(ds).append('.').append(dms).append("  [").append(thID).append("]");
        return sb.toString();
    }

    /**
     * Prints message at logger level
     * @param msg     message to print
     */
    public static void INFO(String msg) {
      System.out.println(timeThPrefix()+"[INF]" + MODULE + msg);
    }

    /**
     * Prints message at logger level
     * @param msg     message to print
     */
    public static void WARNING(String msg) {
        WARNING(msg, null);
    }

    /**
     * Prints message at logger level
     * @param msg          message to print
     * @param t     error
     */
    public static void WARNING(String msg, Throwable t) {
      System.out.println(timeThPrefix()+"[WRN]" + MODULE + msg);
      if(null != t) {
          t.printStackTrace();
      }
    }

    /**
     * Prints message at logger level
     * @param msg     message to print
     */
    public static void DEBUG(String msg) {
        DEBUG(msg, null);
    }

    /**
     * Prints message at logger level
     * @param msg          message to print
     * @param t     error
     */
    public static void DEBUG(String msg, Throwable t) {
        // Debug lines are dropped unless mbsa.debug was true at load. Callers also test DEBUG
        // first so they do not build the message for nothing.
        if (DEBUG) {
            System.out.println(timeThPrefix()+"[DBG]" + MODULE + msg);
            if(null != t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Prints message at logger level
     * @param msg     message to print
     */
    public static void ERROR(String msg) {
        ERROR(msg, null);
    }

    /**
     * Prints message at logger level
     * @param msg          message to print
     * @param t     error
     */
    public static void ERROR(String msg, Throwable t) {
      System.out.println(timeThPrefix()+"[ERR]" + MODULE + msg);
      if(null != t) {
          t.printStackTrace();
      }
    }

}
