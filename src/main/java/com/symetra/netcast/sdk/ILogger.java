/*
 * Logging sink with debug, info, warning and error levels, each with and without a throwable;
 * EMCLog forwards to it.
 */
package com.symetra.netcast.sdk;

interface ILogger {
    void d(String tag, String msg, Throwable tr);

    void d(String tag, String msg);

    void i(String tag, String msg, Throwable tr);

    void i(String tag, String msg);

    void w(String tag, String msg, Throwable tr);

    void w(String tag, String msg);

    void e(String tag, String msg, Throwable tr);

    void e(String tag, String msg);
}
