// Stand-in for Bamboo (the host): a plain working implementation of what it hands the plug-ins.
package com.atlassian.event.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Hands each event, as it is published, to every listener registered.
 */
public class EventPublisherImpl implements EventPublisher
{
    private final List<Consumer<Object>> listeners = new ArrayList<>();

    public void register(Consumer<Object> listener)
    {
        listeners.add(listener);
    }

    public void publish(Object event)
    {
        for (Consumer<Object> listener : listeners)
            listener.accept(event);
    }
}
