/*
 * Base for filters that turn a byte stream into messages and back. Incoming IoBuffer chunks are
 * appended to a per-session buffer kept as a session attribute, and the subclass's decode is
 * called on it repeatedly, with each non-null result passed to the next filter. Outgoing objects
 * are encoded and passed to the previous filter. Closing the session removes the buffered bytes.
 */
package com.symetra.netcast.sdk;

abstract class CodecFilter extends IoFilter {

    /**
     * Out-parameter that decode fills with a decoded message; one instance is reused across every
     * decode call in a single messageReceived.
     */
    public static class DecodeResult {
        public Object result = null;
    }


    /**
     * Decode sub-protocol
     * @param iobuffer in buffer to decode
     * @param session session of incoming datastream
     * @param decodeResult decode context
     * @return whether data was consumed from the buffer
     */
    public abstract boolean decode(IoBuffer iobuffer, IoSession session, DecodeResult decodeResult);


    /**
     *
     * @param obj object to encode
     * @param session session
     * @return encoded data
     */
    public abstract IoBuffer encode(Object obj, IoSession session);

    @Override
    public void exceptionReceived(Exception ex, IoSession session) {
        getNextFilter().exceptionReceived(ex, session);
    }

    @Override
    public void messageReceived(Object obj, IoSession session) {
        if (!session.hasAttribute(BufferAttributeKey)) {
            session.addAttribute(BufferAttributeKey, new IoBuffer());
        }
        final IoBuffer ioBuffer = (IoBuffer) session.getAttribute(BufferAttributeKey);
        final IoBuffer recvBuffer = (IoBuffer) obj;
        // Appending starts at the end of the held data, and the position is then rewound so decode
        // reads from the oldest unconsumed byte.
        ioBuffer.setPosition(ioBuffer.getDataSize());
        ioBuffer.put(recvBuffer.getRawBuffer(), recvBuffer.getDataSize());
        ioBuffer.setPosition(0);
        /**
         * decode
         */
        boolean connected = true;
        DecodeResult decodeResult = new DecodeResult();
        while (connected && ioBuffer.getDataSize() > 0) {
            /**
             * decode whole received packet
             */
            connected = decode(ioBuffer, session, decodeResult);
            // Compaction happens only after decode consumed data; when decode returns false the
            // loop stops and the unparsed bytes stay buffered for the next chunk.
            if (connected) {
                ioBuffer.Clean();
            }
            if (decodeResult.result != null) {
                getNextFilter().messageReceived(decodeResult.result, session);
            }
        }
    }

    @Override
    public void filterWrite(Object obj, IoSession session) {
        final IoBuffer encoded = encode(obj, session);
        if (encoded != null) {
            getPrevFilter().filterWrite(encoded, session);
        }
    }

    @Override
    public void sessionClosed(IoSession session) {
        session.removeAttribute(BufferAttributeKey);
        getNextFilter().sessionClosed(session);
    }

    private static final String BufferAttributeKey = "CodecFilter.buffer";
}
