/*
 * Tests capture for a final provider class, which a capturing proxy cannot subclass. The
 * configuration marks FinalProvider for redefinition during capture instead. RedefiningConsumer
 * records two interactions through the original FinalProvider instance, and the first test checks
 * their descriptions in the written pact. The second test calls Instantiation.objectProxy
 * directly. It shows that only calls on the captured instance made before stop() become
 * interaction contexts.
 */
package de.elveza.contract.provider.redefine;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import de.elveza.contract.Recording;
import de.elveza.contract.config.Configuration;
import de.elveza.contract.environment.direct.consumer.Instantiation;
import de.elveza.contract.environment.junit.consumer.ConsumerContext;
import de.elveza.contract.environment.junit.consumer.JavaContractConsumerExtension;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingContainerExecution;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

class ClassRedefinitionTest {

    static final Path DIR = Path.of("target", "pacts", "redefine");
    /**
     * The predicate decides which provider types are redefined during capture, and only
     * FinalProvider matches.
     */
    static final Configuration CONFIGURATION = Configuration.empty()
            .addProviderTypeToRedefineDuringCapture(type -> type == FinalProvider.class);

    public interface Prices {
        int price(String item);
    }

    /**
     * A final class, which a capturing proxy cannot subclass.
     */
    public static final class FinalProvider {
        private final Prices prices;

        public FinalProvider(final Prices prices) {
            this.prices = prices;
        }

        /**
         * Reaches prices through price. In the stop test a total call yields a single interaction
         * context, so this inner price call is not counted separately.
         */
        public int total(final String item, final int count) {
            return price(item) * count;
        }

        public int price(final String item) {
            return prices.price(item);
        }
    }

    public static class RedefiningConsumer {
        @RegisterExtension
        static JavaContractConsumerExtension extension = new JavaContractConsumerExtension(
                CONFIGURATION.withPathForPactsOfProviders(provider -> DIR));
        private final ConsumerContext context;

        public RedefiningConsumer(final ConsumerContext context) {
            this.context = context;
        }

        @Test
        void records() {
            final Prices prices = mock(Prices.class);
            // price("apple") answers 2 under "appleTotal", so total("apple", 3) returns 2 * 3 = 6.
            when(prices.price("apple")).then(context.interaction("appleTotal", invocation -> 2));
            when(prices.price("pear")).then(context.interaction("pearPrice", invocation -> 5));
            final FinalProvider provider = new FinalProvider(prices);
            // The class is redefined rather than subclassed, so pactFor returns the very instance
            // it was given.
            assertThat(context.pactFor(provider, "shop")).isSameAs(provider);
            assertThat(provider.total("apple", 3)).isEqualTo(6);
            assertThat(provider.price("pear")).isEqualTo(5);
        }
    }

    @Test
    void recordsCallsOnTheOriginalInstanceOfAFinalClass() throws Exception {
        Recording.run(RedefiningConsumer.class).assertStatistics(stats -> stats.failed(0));
        // Reads the pact written for consumer "shop" and provider FinalProvider, then takes its
        // interactions array.
        final JsonNode interactions = new ObjectMapper().readTree(DIR.resolve("shop-FinalProvider.json").toFile())
                .get("interactions");
        // Both descriptions must be present, in the order of the calls: first total, then price.
        assertThat(interactions).extracting(interaction -> interaction.get("description").asText())
                .containsExactly("appleTotal", "pearPrice");
    }

    @Test
    void stopEndsCaptureAndOtherInstancesAreNotRecorded() {
        final FinalProvider provider = new FinalProvider(item -> 1);
        // Starts capture on this instance for provider "FinalProvider" and consumer "shop".
        final RecordingContainerExecution<FinalProvider> execution = Instantiation.objectProxy(provider,
                "FinalProvider", "shop", ExecutionContext.of(CONFIGURATION));
        provider.total("apple", 2);
        // A second instance of the same class is not recorded.
        new FinalProvider(item -> 1).price("apple");
        execution.stop();
        // This call comes after stop(), so it adds nothing; the count stays at the one total call.
        provider.price("apple");
        assertThat(execution.interactionContexts).hasSize(1);
    }
}
