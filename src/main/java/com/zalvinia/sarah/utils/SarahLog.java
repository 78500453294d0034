/*
 * Static logging front that passes each level to the SarahLogger given through init; before init,
 * or after init(null), every call is silently dropped.
 */
package com.zalvinia.sarah.utils;

public class SarahLog {
	
	private static SarahLogger log;

    public interface SarahLogger {
    	void d(String TAG, String msg);
        void e(String TAG, String msg);
        void e(String TAG, String msg, Throwable tr);
        void i(String TAG, String msg);
        void w(String TAG, String msg);
        void w(String TAG, String msg, Throwable tr);
    }

    /**
     * Replaces the logger for all later calls; the field is static, so one logger serves every
     * caller.
     */
    public static void init(SarahLogger lgr) { 
    	log = lgr; 
    }

    public static void d(String TAG, String msg) { 
    	if (log != null) {
    		log.d(TAG, msg);
    	}
    }

    public static void e(String TAG, String msg) { 
    	if (log != null) {
    		log.e(TAG, msg);
    	}
    }

    public static void e(String TAG, String msg, Throwable tr) { 
    	if (log != null) {
    		log.e(TAG, msg, tr);
    	}
    }

    public static void i(String TAG, String msg) { 
    	if (log != null) {
    		log.i(TAG, msg);
    	}
    }

    public static void w(String TAG, String msg) { 
    	if (log != null) {
    		log.w(TAG, msg);
    	}
    }

    public static void w(String TAG, String msg, Throwable tr) { 
    	if (log != null) {
    		log.w(TAG, msg, tr);
    	}
    }
}
