/*
 * Ties a connection's write path to the chain's top filter. It also keeps a string-keyed attribute
 * map in which filters store values per connection.
 */
package com.symetra.netcast.sdk;

import java.util.HashMap;

/**
 * One connection. Writes enter the filter chain at its top, and attributes keep per-connection
 * values for the filters.
 */
class IoSession {

    IoSession(IoFilter top) {
        _top = top;
    }

    /**
     * The message travels down from the top filter, so every filter below it can transform the
     * message before it reaches the stream.
     */
    public void write(Object message) {
        _top.filterWrite(message, this);
    }

    public boolean hasAttribute(String key) {
        return _attributes.containsKey(key);
    }

    public void addAttribute(String key, Object value) {
        _attributes.put(key, value);
    }

    public Object getAttribute(String key) {
        return _attributes.get(key);
    }

    public void removeAttribute(String key) {
        _attributes.remove(key);
    }

    private final IoFilter _top;

    private final HashMap<String, Object> _attributes = new HashMap<String, Object>();
}
