package com.symetra.netcast.sdk;

/**
 * Link in a doubly linked filter chain. Incoming messages travel toward the next filter and
 * outgoing writes toward the previous one, as CodecFilter does. Both links are null until set, and
 * calling through an unset link throws NullPointerException.
 */
abstract class IoFilter {

    public IoFilter getNextFilter() {
        return _nextFilter;
    }

    public void setNextFilter(IoFilter filter) {
        _nextFilter = filter;
    }

    public IoFilter getPrevFilter() {
        return _prevFilter;
    }

    public void setPrevFilter(IoFilter filter) {
        _prevFilter = filter;
    }

    /**
     *
     * @param ex
     *            exception received
     * @param session
     *            session of the exception
     */
    public abstract void exceptionReceived(Exception ex, IoSession session);

    /**
     *
     * @param obj
     *            message received
     * @param session
     *            session of the message
     */
    public abstract void messageReceived(Object obj, IoSession session);

    /**
     * this method will be automatically called when send message.
     *
     * @param obj
     *            message to send
     * @param session
     *            session of the message
     */
    public abstract void filterWrite(Object obj, IoSession session);

    /**
     *
     * @param session
     *            session closed
     */
    public abstract void sessionClosed(IoSession session);

    private IoFilter _nextFilter;

    private IoFilter _prevFilter;
}
