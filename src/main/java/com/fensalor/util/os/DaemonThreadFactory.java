package com.fensalor.util.os;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * daemon threads, so that a program that ran a command can still exit
 */
public class DaemonThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = Executors.defaultThreadFactory().newThread(r);
        thread.setDaemon(true);
        return thread;
    }
}
