package com.fensalor.util.os;

/**
 * user to kill one process
 *
 */
public interface Killer {
    /**
     * Ends the process whose id is given as text.
     */
    void kill(String pid);
}
