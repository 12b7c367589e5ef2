package de.elveza.contract;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import de.elveza.contract.config.Configuration;
import de.elveza.contract.repository.pact.PactIo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.platform.testkit.engine.EngineTestKit;
import org.junit.platform.testkit.engine.Events;

/**
 * Runs consumer test classes and reads the pacts they write.
 */
public interface Recording {

    static Events run(final Class<?> consumerTestClass) {
        return EngineTestKit.engine("junit-jupiter").selectors(selectClass(consumerTestClass)).execute().allEvents();
    }

    static String file(final Path pact) {
        try {
            return Files.readString(pact);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs the consumer test class, which must pass, and reads the pact it writes to the file.
     */
    static Pact record(final Class<?> consumerTestClass, final Path pact, final Configuration configuration) {
        run(consumerTestClass).failed().debug().assertThatEvents().isEmpty();
        return PactIo.readPact(pact.toFile(), configuration);
    }
}
