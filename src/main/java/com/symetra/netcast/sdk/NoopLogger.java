/*
 * Implements every ILogger level, with and without a Throwable, as an empty method, so log calls
 * do nothing and return at once.
 */
package com.symetra.netcast.sdk;

/**
 * EMCLog's default logger: logs nothing.
 */
class NoopLogger implements ILogger {
    public void d(String tag, String msg, Throwable tr) {
    }

    public void d(String tag, String msg) {
    }

    public void i(String tag, String msg, Throwable tr) {
    }

    public void i(String tag, String msg) {
    }

    public void w(String tag, String msg, Throwable tr) {
    }

    public void w(String tag, String msg) {
    }

    public void e(String tag, String msg, Throwable tr) {
    }

    public void e(String tag, String msg) {
    }
}
