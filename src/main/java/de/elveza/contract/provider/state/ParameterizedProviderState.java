/*
 * Holds a named provider state with its parameters and passes set-up and tear-down to the optional
 * callbacks of the Configuration, handing each the provider instance and this state. Equality and
 * hash code cover both name and parameters.
 */
package de.elveza.contract.provider.state;

import de.elveza.contract.config.Configuration;

import java.util.Map;
import java.util.Objects;

/**
 * A named provider state with parameters; the provider-state callbacks of the configuration set it
 * up and tear it down.
 */
public final class ParameterizedProviderState implements ProviderState {

    public final String name;
    public final Map<String, Object> params;

    public ParameterizedProviderState(final String name, final Map<String, Object> params) {
        this.name = name;
        this.params = params;
    }

    /**
     * Without a set-up callback the context is empty.
     */
    @Override
    public Map<String, Object> setUp(final Object instance, final Configuration configuration) {
        // The set-up callback's returned map becomes the generator context. For example, the state
        // "user 42 exists" with params {id=42} yields whatever map the callback builds for that
        // instance.
        return configuration.providerStateSetUpCallback.map(callback -> callback.apply(instance, this))
                .orElse(Map.of());
    }

    @Override
    public void tearDown(final Object instance, final Configuration configuration) {
        // Without a tear-down callback nothing happens, so a state that needs no undoing can leave
        // it out.
        configuration.providerStateTearDownCallback.ifPresent(callback -> callback.accept(instance, this));
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof ParameterizedProviderState && Objects.equals(name, ((ParameterizedProviderState) obj).name)
                && Objects.equals(params, ((ParameterizedProviderState) obj).params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, params);
    }

    @Override
    public String toString() {
        return "ParameterizedProviderState [name=" + name + ", params=" + params + "]";
    }
}
