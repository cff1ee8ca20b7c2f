/*
 * Receives whatever reaches the top of a connection's filter chain, and each call carries the
 * IoSession the event came from.
 */
package com.symetra.netcast.sdk;

/**
 * The upper end of a connection's filter chain: decoded messages, exceptions and the close of the
 * connection arrive here.
 */
interface IoHandler {
    void messageReceived(Object message, IoSession session);

    void exceptionReceived(Exception e, IoSession session);

    void sessionClosed(IoSession session);
}
