/*
 * Tests the object references strategy. When a provider method receives a collaborator such as a
 * PriceList, the calls it makes on that argument are captured in the pact and checked again at
 * verification. A @BeforeAll method runs CheckoutScenario once, which leaves exactly one pact file
 * in DIR. The verify helper reads that file and checks it against a given Checkout. The dynamic
 * tests change total so that its calls on PriceList diverge, and each expects an "Outdated pact"
 * failure naming the difference. DailyScenario writes to its own folder and checks a map keyed by
 * DayOfWeek together with the argumentless count() call.
 */
package de.elveza.contract.io;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.DynamicTest.dynamicTest;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import de.elveza.contract.Pact;
import de.elveza.contract.Recording;
import de.elveza.contract.config.Configuration;
import de.elveza.contract.config.IOStrategyConfig;
import de.elveza.contract.environment.junit.consumer.ConsumerContext;
import de.elveza.contract.environment.junit.consumer.JavaContractConsumerExtension;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.repository.pact.PactIo;
import de.elveza.contract.verification.Verification;

import java.io.File;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestFactory;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * A collaborator argument is recorded as an object reference and replayed at verification.
 */
class ObjectReferencesTest {

    /**
     * verify asserts that this folder holds exactly one file, so only CheckoutScenario may write
     * here.
     */
    static final Path DIR = Path.of("target", "object-references-pacts");
    /**
     * A separate folder for DailyScenario, so its pact never becomes a second file in DIR.
     */
    static final Path DAILY = Path.of("target", "object-references-daily");

    /**
     * Chooses the object references strategy.
     */
    static class ObjectReferences implements IOStrategyConfig {

        /**
         * Builds the capturing output strategy. A new instance is created for each execution
         * context passed in.
         */
        @Override
        public OutputStrategy createOutputStrategy(final ExecutionContext context) {
            return new ObjectReferencesCapture();
        }

        /**
         * Builds the matching input strategy, so pacts written with ObjectReferencesCapture are
         * read back with ObjectReferencesInput.
         */
        @Override
        public InputStrategy createInputStrategy() {
            return new ObjectReferencesInput();
        }
    }

    /**
     * Pairs the object references strategy with DIR. Recording and verification both use this
     * configuration, so both sides agree on the strategy.
     */
    static final Configuration CONFIGURATION = Configuration.empty().withIOStrategy(new ObjectReferences())
            .withPathForPactsOfProviders(provider -> DIR);

    /**
     * Only priceOf is abstract, so a lambda can serve as a PriceList. discountOf and count return
     * 0 unless overridden.
     */
    public interface PriceList {
        int priceOf(String item);

        default int discountOf(final String item) {
            return 0;
        }

        default int count() {
            return 0;
        }
    }

    public interface Rounding {
        int round(int amount);
    }

    /**
     * The consumer's Rounding mock gives the interaction its description.
     */
    public static class Checkout {
        /**
         * The consumer's mock in the scenarios and a plain lambda at verification.
         */
        private final Rounding rounding;

        public Checkout(final Rounding rounding) {
            this.rounding = rounding;
        }

        /**
         * Calls priceOf("apple") and then priceOf("pear"), in that order, and rounds the sum. With
         * prices 3 and 2 it returns round(5).
         */
        public int total(final PriceList prices) {
            return rounding.round(prices.priceOf("apple") + prices.priceOf("pear"));
        }

        /**
         * Adds count() to total. With every price at 1 this is round(1 + 1) + 0 = round(2) + 0.
         */
        public Map<DayOfWeek, Integer> daily(final PriceList prices) {
            return Map.of(DayOfWeek.MONDAY, total(prices) + prices.count());
        }
    }

    public static class CheckoutScenario {
        @RegisterExtension
        static JavaContractConsumerExtension extension = new JavaContractConsumerExtension(CONFIGURATION);
        private final ConsumerContext context;

        public CheckoutScenario(final ConsumerContext context) {
            this.context = context;
        }

        @Test
        void total() {
            final Rounding rounding = mock(Rounding.class);
            // Only round(5) is stubbed; any other amount gets Mockito's default of 0. The stubbed
            // answer becomes the interaction "total".
            when(rounding.round(5)).then(context.interaction("total", invocation -> 5));
            // pactFor wraps the checkout for consumer "shop", so the calls total makes on its
            // PriceList argument are captured.
            final Checkout checkout = context.pactFor(new Checkout(rounding), "shop");
            // The lambda prices apple at 3 and everything else at 2, so the sum 5 hits the stubbed
            // round(5).
            assertThat(checkout.total(item -> item.equals("apple") ? 3 : 2)).isEqualTo(5);
        }
    }

    public static class DailyScenario {
        @RegisterExtension
        static JavaContractConsumerExtension extension = new JavaContractConsumerExtension(
                CONFIGURATION.withPathForPactsOfProviders(provider -> DAILY));
        private final ConsumerContext context;

        public DailyScenario(final ConsumerContext context) {
            this.context = context;
        }

        @Test
        void daily() {
            final Rounding rounding = mock(Rounding.class);
            when(rounding.round(2)).then(context.interaction("daily", invocation -> 5));
            // Every item costs 1, so total sends 1 + 1 = 2 to the mock, which answers 5. The
            // default count() adds 0, giving MONDAY mapped to 5.
            assertThat(context.pactFor(new Checkout(rounding), "shop").daily(item -> 1)).containsEntry(DayOfWeek.MONDAY, 5);
        }
    }

    @Test
    void verifiesMapsKeyedByOtherTypesAndCallsWithoutArguments() {
        // At verification the provider is a Checkout whose rounding always answers 5, whatever
        // amount it receives.
        final Configuration configuration = CONFIGURATION.withProviderFactory(type -> new Checkout(amount -> 5));
        final Pact pact = Recording.record(DailyScenario.class, DAILY.resolve("shop-Checkout.json"), configuration);
        // The DayOfWeek key is written by its name, so the map entry appears in the file as
        // "MONDAY" : 5.
        assertThat(Recording.file(DAILY.resolve("shop-Checkout.json"))).contains("\"MONDAY\" : 5");
        assertThat(Verification.verify(List.of(pact), ExecutionContext.of(configuration)).get(pact.getPactName()).get(0)
                .getRight()).isEqualTo("1 successful interaction(s)");
    }

    @BeforeAll
    static void record() {
        // Runs before every test in this class. It must report no failures, because verify depends
        // on the pact file this run writes.
        Recording.run(CheckoutScenario.class).assertStatistics(stats -> stats.failed(0));
    }

    @Test
    void verifiesWhenProviderMakesTheRecordedCalls() {
        // The identity rounding returns the sum unchanged. Success therefore means priceOf
        // answered the recorded 3 and 2 at verification, giving back the recorded 5.
        assertThat(verify(new Checkout(amount -> amount))).isEqualTo("1 successful interaction(s)");
    }

    @TestFactory
    Stream<DynamicTest> failsWhenTheCallsDiverge() {
        return Stream.of(
                dynamicTest("different method", () -> assertOutdated(new Checkout(amount -> amount) {
                    @Override
                    public int total(final PriceList prices) {
                        return prices.discountOf("apple");
                    }
                }, "but a method named \"discountOf\" was invoked")),
                dynamicTest("other arguments", () -> assertOutdated(new Checkout(amount -> amount) {
                    @Override
                    public int total(final PriceList prices) {
                        // The second call asks for plum where pear was recorded.
                        return prices.priceOf("apple") + prices.priceOf("plum");
                    }
                }, "expected arguments [pear] but received arguments [plum]")),
                dynamicTest("null argument", () -> assertOutdated(new Checkout(amount -> amount) {
                    @Override
                    public int total(final PriceList prices) {
                        // A null argument is reported as [null] against the recorded [apple].
                        return prices.priceOf(null);
                    }
                }, "expected arguments [apple] but received arguments [null]")),
                dynamicTest("one call more", () -> assertOutdated(new Checkout(amount -> amount) {
                    @Override
                    public int total(final PriceList prices) {
                        // A third priceOf call, for which nothing was recorded.
                        return prices.priceOf("apple") + prices.priceOf("pear") + prices.priceOf("plum");
                    }
                }, "Received another invocation for which no interaction has been recorded")));
    }

    /**
     * Every divergence must fail the single interaction as an outdated pact, and the given problem
     * text must appear in the message.
     */
    private static void assertOutdated(final Checkout provider, final String problem) {
        assertThat(verify(provider)).startsWith("1 failed interaction(s): ").contains("Outdated pact ", problem);
    }

    private static String verify(final Checkout provider) {
        // Exactly one file is expected: the pact @BeforeAll recorded.
        final File[] files = DIR.toFile().listFiles();
        assertThat(files).hasSize(1);
        // The factory ignores the requested type and always returns the provider under test.
        final Configuration configuration = CONFIGURATION.withProviderFactory(type -> provider);
        final Pact pact = PactIo.readPact(files[0], configuration);
        // Only one pact is verified, so the first value of the result map is its result list.
        return Verification.verify(List.of(pact), ExecutionContext.of(configuration)).values().iterator().next()
                .get(0).getRight();
    }
}
