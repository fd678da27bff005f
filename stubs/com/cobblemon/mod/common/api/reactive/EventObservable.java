// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Priority;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** An event stream: subscribers run in priority order each time an event is emitted. */
public class EventObservable<T> {
    private record Subscriber<T>(Priority priority, Function1<T, Unit> handler) {}

    private final List<Subscriber<T>> subscribers = new ArrayList<>();

    public synchronized ObservableSubscription<T> subscribe(Priority priority, Function1<T, Unit> handler) {
        Subscriber<T> subscriber = new Subscriber<>(priority, handler);
        subscribers.add(subscriber);
        subscribers.sort(Comparator.comparing(Subscriber::priority));
        return new ObservableSubscription<>(() -> {
            synchronized (this) {
                subscribers.remove(subscriber);
            }
        });
    }

    // host side (stand-in only): what the game engine does when the event happens
    public void emit(T event) {
        List<Subscriber<T>> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(subscribers);
        }
        for (Subscriber<T> subscriber : snapshot) {
            subscriber.handler().invoke(event);
        }
    }
}
