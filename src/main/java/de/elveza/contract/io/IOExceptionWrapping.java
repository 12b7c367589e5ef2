/*
 * Adapts lambdas that throw IOException to Consumer and Runnable by rethrowing the IOException
 * inside an UncheckedIOException, whose getCause returns the original.
 */
package de.elveza.contract.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Consumer;

/**
 * Lets code that throws IOException run where no checked exception may leave.
 */
public interface IOExceptionWrapping {

    interface IOConsumer<T> {
        void accept(T t) throws IOException;
    }

    interface IORunnable {
        void run() throws IOException;
    }

    static <T> Consumer<T> wrapIOException(final IOConsumer<T> consumer) {
        return t -> {
            try {
                consumer.accept(t);
            } catch (final IOException e) {
                // Only IOException is wrapped; runtime exceptions and errors pass through
                // unchanged.
                throw new UncheckedIOException(e);
            }
        };
    }

    static Runnable wrapIOException(final IORunnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
