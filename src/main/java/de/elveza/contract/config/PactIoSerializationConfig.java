package de.elveza.contract.config;

import de.elveza.contract.repository.pact.PactIoSerialization;
import de.elveza.contract.repository.pact.json.PactJsonSerialization;

/**
 * Creates the serialization that maps interactions to and from pact files, e.g.
 * {@code JavaSourceSerialization::new}.
 */
@FunctionalInterface
public interface PactIoSerializationConfig {

    PactIoSerialization create();

    static PactIoSerializationConfig pactJson() {
        return PactJsonSerialization::new;
    }
}
