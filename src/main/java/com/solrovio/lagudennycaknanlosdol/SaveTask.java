package com.solrovio.lagudennycaknanlosdol;

/**
 * A save or load that another thread may cancel.
 */
public interface SaveTask {
    /**
     * May be called from a thread other than the one doing the work.
     */
    void cancel();

    boolean isCancelled();
}
