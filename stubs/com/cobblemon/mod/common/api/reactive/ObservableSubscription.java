// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.api.reactive;

public final class ObservableSubscription<T> {
    private final Runnable onUnsubscribe;

    ObservableSubscription(Runnable onUnsubscribe) {
        this.onUnsubscribe = onUnsubscribe;
    }

}
