/*
 * Static logging facade that forwards each level, with or without a throwable, to one replaceable
 * ILogger; until setLogger runs, messages go to a NoopLogger instance.
 */
package com.symetra.netcast.sdk;

class EMCLog {
	/**
	 * Every log call and the logger swap lock this object, so a swap never interleaves with a call
	 * and log calls from different threads run one at a time.
	 */
	private static Object sSyncRoot = new Object();
	public static ILogger sLogger = new NoopLogger();
	
	// configure logger before EMC used
	public static void setLogger(ILogger logger) {
		synchronized (sSyncRoot) {
			sLogger = logger;
		}
	}

    public static void d(String tag, String msg, Throwable tr) {
    	synchronized(sSyncRoot) {
    		sLogger.d(tag, msg, tr);
    	}
    }

    public static void d(String tag, String msg) {
    	synchronized(sSyncRoot) {
    		sLogger.d(tag, msg);
    	}
    }
    
    public static void i(String tag, String msg, Throwable tr) {
    	synchronized(sSyncRoot) {
    		sLogger.i(tag, msg, tr);
    	}
    }

    public static void i(String tag, String msg) {
    	synchronized(sSyncRoot) {
    		sLogger.i(tag, msg);
    	}
    }
    
    public static void w(String tag, String msg, Throwable tr) {
    	synchronized(sSyncRoot) {
    		sLogger.w(tag, msg, tr);
    	}
    }

    public static void w(String tag, String msg) {
    	synchronized(sSyncRoot) {
    		sLogger.w(tag, msg);
    	}
    }
    
    public static void e(String tag, String msg, Throwable tr) {
    	synchronized(sSyncRoot) {
    		sLogger.e(tag, msg, tr);
    	}
    }

    public static void e(String tag, String msg) {
    	synchronized(sSyncRoot) {
    		sLogger.e(tag, msg);
    	}
    }
}
