package de.elveza.contract.provider.redefine;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The entry point of the advice inlined into redefined classes. It must be visible from the
 * provider's class, so it dispatches by instance identity to the listener of the very instance;
 * calls on other instances of a redefined class find none.
 */
public abstract class InteractionListener {

    private static final Map<Object, InteractionListener> listeners = Collections
            .synchronizedMap(new IdentityHashMap<>());

    /**
     * Returns true if the call is to be captured, i.e. it is the outermost call on the instance.
     */
    protected abstract boolean enter();

    /**
     * Called after a call for which enter returned true, with its result or throwable.
     */
    protected abstract void exit(Object provider, Method method, Object[] args, Object returnValue,
            Throwable throwable);

    static void listen(final Object provider, final InteractionListener listener) {
        listeners.put(provider, listener);
    }

    static void stopListening(final Object provider, final InteractionListener listener) {
        listeners.remove(provider, listener);
    }

    /**
     * Returns the listener that onExit must be given, or null if the call is not captured.
     */
    public static InteractionListener onEnter(final Object provider) {
        final InteractionListener listener = listeners.get(provider);
        return listener != null && listener.enter() ? listener : null;
    }

    /**
     * The listener is the one from onEnter, so a call that was running when capture stopped is
     * still completed.
     */
    public static void onExit(final InteractionListener listener, final Object provider, final Method method,
            final Object[] args, final Object returnValue, final Throwable throwable) {
        if (listener != null) {
            listener.exit(provider, method, args, returnValue, throwable);
        }
    }
}
