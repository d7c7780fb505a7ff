package com.elrizo.SunidhiChauhanSongs;

/**
 * A running task that can be asked to stop early.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
