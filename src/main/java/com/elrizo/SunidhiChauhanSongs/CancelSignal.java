package com.elrizo.SunidhiChauhanSongs;

/**
 * A cancel flag that one thread sets and the thread doing the work reads.
 */
public class CancelSignal implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
