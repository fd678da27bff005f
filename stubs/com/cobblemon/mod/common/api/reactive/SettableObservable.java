// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.api.reactive;

/** A value holder that can be replaced; nothing here reads or observes it, so the value is not kept. */
public class SettableObservable<T> {
    /**
     * This stub drops the value, where Cobblemon keeps it and notifies subscribers.
     */
    public void set(T value) {
    }
}
