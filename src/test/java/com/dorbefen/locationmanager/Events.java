/*
 * JUnit rule that listens on the default EventBus for the span of each test, keeping every posted
 * event in arrival order; of filters that list by class.
 */
package com.dorbefen.locationmanager;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import org.junit.rules.ExternalResource;

import java.util.ArrayList;
import java.util.List;

/** Collects what is posted on the EventBus during a test. */
public class Events extends ExternalResource {
    final List<Object> posted = new ArrayList<>();

    @Override
    protected void before() {
        EventBus.getDefault().register(this);
    }

    /**
     * Taking Object lets this one method receive events of any class, since EventBus matches
     * subscribers through the event's type hierarchy.
     */
    @Subscribe
    public void onEvent(Object event) {
        posted.add(event);
    }

    <T> List<T> of(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object event : posted) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }

    @Override
    protected void after() {
        EventBus.getDefault().unregister(this);
    }
}
