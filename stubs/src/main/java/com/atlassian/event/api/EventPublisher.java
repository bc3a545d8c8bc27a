// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.event.api;

/**
 * Hands events to the listeners the host registered.
 */
public interface EventPublisher
{
    void publish(Object event);
}
