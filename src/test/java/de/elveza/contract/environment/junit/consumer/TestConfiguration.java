/*
 * Supplies the configuration for the consumer tests: it starts from an empty configuration and
 * sends every provider's pacts to the same folder, target/consumer-pacts.
 */
package de.elveza.contract.environment.junit.consumer;

import de.elveza.contract.config.Configuration;

import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * The configuration that the extension discovers for the consumer tests.
 */
@JavaContractConsumerConfiguration
public class TestConfiguration implements Supplier<Configuration> {

    public static final Path PACTS = Path.of("target", "consumer-pacts");

    @Override
    public Configuration get() {
        return Configuration.empty().withPathForPactsOfProviders(provider -> PACTS);
    }
}
