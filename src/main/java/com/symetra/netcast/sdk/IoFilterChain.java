/*
 * Doubly links IoFilter objects between two fixed ends. The constructor joins bottom and top
 * directly, and AddFilter splices each new filter in just under the top.
 */
package com.symetra.netcast.sdk;

/**
 * Filters between a bottom filter, which faces the stream, and a top filter, which faces the
 * handler. Each added filter goes just below the top, so the first added is nearest the stream.
 */
class IoFilterChain {

    IoFilterChain(IoFilter bottom, IoFilter top) {
        _bottom = bottom;
        _top = top;
        _bottom.setNextFilter(_top);
        _top.setPrevFilter(_bottom);
    }

    /**
     * Example: bottom,top plus A gives bottom,A,top; adding B then gives bottom,A,B,top, since B
     * is linked between top and top's previous filter.
     */
    public void AddFilter(IoFilter filter) {
        final IoFilter below = _top.getPrevFilter();
        below.setNextFilter(filter);
        filter.setPrevFilter(below);
        filter.setNextFilter(_top);
        _top.setPrevFilter(filter);
    }

    public IoFilter getBottom() {
        return _bottom;
    }

    public IoFilter getTop() {
        return _top;
    }

    private final IoFilter _bottom;

    private final IoFilter _top;
}
