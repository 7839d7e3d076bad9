package com.bytedance.adsdk.ugeno.core;

/**
 * 接收模板视图发出的事件
 */
public interface EventListener {

    /**
     * Called on each click of a view whose node has an event.
     */
    void onEvent(UgenEvent event, Source source, Callback callback);

    /**
     * What raised the event.
     */
    interface Source {
    }

    /**
     * Lets the listener answer the source; the renderer here takes no answer and hands null.
     */
    interface Callback {
    }
}
