package de.elveza.contract.util;

/**
 * A holder that is filled once after it was created, for values that need the holder before they
 * can be built.
 */
public class LazyValue<T> {

    private T value;
    private boolean present;

    public LazyValue() {
    }

    public LazyValue(final T value) {
        set(value);
    }

    public synchronized T get() {
        if (!present) {
            throw new IllegalStateException("Lazy value has not been set yet");
        }
        return value;
    }

    public synchronized void set(final T value) {
        if (present) {
            throw new IllegalStateException("Lazy value has already been set to " + this.value);
        }
        this.value = value;
        this.present = true;
    }

    public synchronized boolean isPresent() {
        return present;
    }

    public boolean isEmpty() {
        return !isPresent();
    }
}
