package com.dorbefen.locationmanager;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.ArrayList;
import java.util.List;

/** Collects what is posted on the EventBus while it is open. */
public class Events {
    final List<Object> posted = new ArrayList<>();

    Events() {
        EventBus.getDefault().register(this);
    }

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

    void close() {
        EventBus.getDefault().unregister(this);
    }
}
