package com.midavel.android.events;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * Small event bus: owners subscribe handlers by event class, and post delivers an event to every
 * handler whose class matches, then hands it on to the proxy bus, if one is set.
 */
public class Herald {

    private static class Subscription {
        final Object owner;
        final Class<?> eventClass;
        final Action1<Object> handler;

        Subscription(Object owner, Class<?> eventClass, Action1<Object> handler) {
            this.owner = owner;
            this.eventClass = eventClass;
            this.handler = handler;
        }
    }

    /**
     * Guarded by this.
     */
    private final List<Subscription> subscriptions = new ArrayList<>();
    private volatile Herald proxy;

    @SuppressWarnings("unchecked")
    public synchronized <T> void subscribe(Object owner, Class<T> eventClass, Action1<? super T> handler) {
        // The unchecked cast holds because post only passes events that are instances of
        // eventClass.
        subscriptions.add(new Subscription(owner, eventClass, (Action1<Object>) handler));
    }

    // drops every handler of the owner
    public synchronized void unsubscribe(Object owner) {
        // Iterates backwards so a removal does not shift indexes still to be visited. Owners are
        // compared by identity.
        for (int i = subscriptions.size() - 1; i >= 0; i--)
            if (subscriptions.get(i).owner == owner)
                subscriptions.remove(i);
    }

    public void setProxy(Herald proxy) {
        this.proxy = proxy;
    }

    public void post(Object event) {
        final List<Subscription> copy;
        synchronized (this) {
            // Handlers run on this snapshot, outside the lock. They may subscribe or unsubscribe
            // while it runs, and a handler removed meanwhile still gets this event.
            copy = new ArrayList<>(subscriptions);
        }
        for (Subscription s : copy)
            if (s.eventClass.isInstance(event))
                s.handler.call(event);

        // Read once, so a concurrent setProxy cannot change it between the check and the call. The
        // proxy gets the event after the local handlers.
        final Herald p = proxy;
        if (p != null)
            p.post(event);
    }
}
