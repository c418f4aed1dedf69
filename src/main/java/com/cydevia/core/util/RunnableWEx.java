package com.cydevia.core.util;

/**
 * A task that may throw any exception; {@link #run()} lets it pass unchanged.
 */
public abstract class RunnableWEx<T> {

    public abstract T runWEx() throws Exception;

    public T run() throws Exception {
        return runWEx();
    }

    public static RunnableWEx<Void> wrap(final Runnable r) {
        return new RunnableWEx<Void>() {
            @Override
            public Void runWEx() {
                r.run();
                return null;
            }
        };
    }
}
