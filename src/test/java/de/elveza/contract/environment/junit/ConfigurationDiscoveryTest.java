/*
 * Checks how ConfigurationDiscovery finds a Supplier<Configuration> by annotation. A single
 * annotated supplier is used, and an annotation that no class carries gives the shared default
 * configuration. Two annotated classes, or an annotated class that is no supplier, fail when the
 * result is fetched. The nested annotations and classes are the fixtures for these cases.
 */
package de.elveza.contract.environment.junit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import de.elveza.contract.config.Configuration;
import de.elveza.contract.environment.junit.consumer.JavaContractConsumerConfiguration;
import de.elveza.contract.environment.junit.consumer.TestConfiguration;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class ConfigurationDiscoveryTest {

    @Retention(RetentionPolicy.RUNTIME)
    @interface Unused {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Twice {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface NoSupplier {
    }

    @Twice
    public static class First implements Supplier<Configuration> {
        @Override
        public Configuration get() {
            return Configuration.empty();
        }
    }

    @Twice
    public static class Second extends First implements Supplier<Configuration> {
    }

    @NoSupplier
    public static class NotASupplier {
    }

    @Test
    void findsTheAnnotatedSupplierOrTheDefault() {
        assertThat(ConfigurationDiscovery.findConfiguration(JavaContractConsumerConfiguration.class).get().pathForPactsOfProviders
                .orElseThrow().apply(this)).isEqualTo(TestConfiguration.PACTS);
        assertThat(ConfigurationDiscovery.findConfiguration(Unused.class).get())
                .isSameAs(ConfigurationDiscovery.DEFAULT_CONFIGURATION);
    }

    @Test
    void rejectsSeveralOrWrongConfigurations() {
        // The method reference evaluates findConfiguration before the assertion runs, so the
        // failure comes from get. The error is raised only when the configuration is fetched, not
        // when it is looked up.
        assertThatThrownBy(ConfigurationDiscovery.findConfiguration(Twice.class)::get)
                .hasMessageContaining("Multiple classes with @Twice annotation found on classpath")
                .hasMessageContaining(First.class.getName()).hasMessageContaining(Second.class.getName());
        assertThatThrownBy(ConfigurationDiscovery.findConfiguration(NoSupplier.class)::get)
                .hasMessageContaining("Type " + NotASupplier.class.getName() + " has a @NoSupplier annotation but does not implement the required java.util.function.Supplier<de.elveza.contract.config.Configuration> interface.");
    }
}
