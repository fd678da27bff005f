// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Priority;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An event stream: subscribers run in the order they subscribed each time an event is emitted. */
public class EventObservable<T> {
    private final List<Function1<T, Unit>> handlers = new CopyOnWriteArrayList<>();

    /**
     * The priority is ignored here and handlers run in subscription order, unlike Cobblemon, which
     * orders them by priority.
     */
    public void subscribe(Priority priority, Function1<T, Unit> handler) {
        handlers.add(handler);
    }

    // host side (stand-in only): what the game engine does when the event happens
    public void emit(T event) {
        for (Function1<T, Unit> handler : handlers) {
            handler.invoke(event);
        }
    }
}
