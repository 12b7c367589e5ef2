package de.elveza.contract.provider.state;

import de.elveza.contract.config.Configuration;

import java.util.Map;

/**
 * The state a provider instance must be in before a recorded interaction is re-enacted.
 */
public interface ProviderState extends State {

    /**
     * Establishes the state on the instance and returns the context from which generators take
     * their values.
     */
    Map<String, Object> setUp(Object instance, Configuration configuration);

    void tearDown(Object instance, Configuration configuration);
}
