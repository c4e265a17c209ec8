package com.branovia.patchgovernance;

import java.util.concurrent.ForkJoinPool;

/** One shared pool for parallel streams, so they do not load the JVM's common pool. */
public enum BranoviaForkJoinPool {
    INSTANCE;

    private final ForkJoinPool forkJoinPool = new ForkJoinPool(Math.max(2, Runtime.getRuntime().availableProcessors()));

    public ForkJoinPool getForkJoinPool() {
        return forkJoinPool;
    }
}
