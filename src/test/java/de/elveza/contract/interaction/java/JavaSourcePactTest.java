/*
 * Tests pacts that are serialized as Java source. A nested consumer scenario records one
 * interaction with AnswerProvider through a mocked IntSupplier. The outer test records that
 * scenario and checks that the pact's single interaction comes back as a
 * JavaSourceInteractionToBeVerified. It then verifies the pact against providers that answer 42
 * and 43. The other tests check that source which does not compile fails its interaction rather
 * than the whole verification, and that compileClass returns the named class even when the source
 * also declares a nested class. Recording and verification share CONFIGURATION, so both use the
 * same serialization and folder.
 */
package de.elveza.contract.interaction.java;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import de.elveza.contract.Consumer;
import de.elveza.contract.Pact;
import de.elveza.contract.Recording;
import de.elveza.contract.Provider;
import de.elveza.contract.config.Configuration;
import de.elveza.contract.environment.junit.consumer.ConsumerContext;
import de.elveza.contract.environment.junit.consumer.JavaContractConsumerExtension;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.repository.pact.JavaSourceSerialization;
import de.elveza.contract.verification.Verification;

import java.nio.file.Path;
import java.util.List;
import java.util.function.IntSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class JavaSourcePactTest {

    /**
     * The recorded pact lands here under the consumer-provider name that
     * recordedSourceVerifiesTheProvider resolves, asker-AnswerProvider.json.
     */
    static final Path PACTS = Path.of("target", "pacts", "java-source");
    /**
     * The pact is written and read with JavaSourceSerialization, and the provider lambda ignores
     * its argument, so every provider's pacts share the PACTS folder.
     */
    static final Configuration CONFIGURATION = Configuration.empty().withPactIoSerialization(JavaSourceSerialization::new)
            .withPathForPactsOfProviders(provider -> PACTS);

    /**
     * A consumer scenario that Recording.record runs. Its ConsumerContext arrives through the
     * constructor, next to the extension registered on the class.
     */
    static class AnswerScenario {
        @RegisterExtension
        static JavaContractConsumerExtension extension = new JavaContractConsumerExtension(CONFIGURATION);
        private final ConsumerContext context;

        AnswerScenario(final ConsumerContext context) {
            this.context = context;
        }

        @Test
        void answers() {
            final IntSupplier source = mock(IntSupplier.class);
            // The mock's answer of 42 is wrapped as the interaction "theAnswer", so the value the
            // provider receives is recorded with it.
            when(source.getAsInt()).then(context.interaction("theAnswer", invocation -> 42));
            // pactFor hands back the provider for consumer "asker", so the call to answer() is
            // captured. The call reaches the mock, which yields 42.
            assertThat(context.pactFor(new AnswerProvider(source), "asker").answer()).isEqualTo(42);
        }
    }

    @Test
    void recordedSourceVerifiesTheProvider() {
        // Runs the scenario and returns the pact read back from the file it wrote.
        final Pact pact = Recording.record(AnswerScenario.class, PACTS.resolve("asker-AnswerProvider.json"), CONFIGURATION);

        // singleElement requires exactly one recorded interaction, and the Java-source
        // serialization turns it into a JavaSourceInteractionToBeVerified.
        assertThat(pact.interactions).singleElement().isInstanceOf(JavaSourceInteractionToBeVerified.class);
        // The provider factory supplies the instance under test. Its 42 equals the recorded 42, so
        // the single interaction succeeds.
        assertThat(verify(pact, CONFIGURATION.withProviderFactory(type -> new AnswerProvider(() -> 42))))
                .isEqualTo("1 successful interaction(s)");
        // A provider answering 43 fails, and the summary carries the assertion text comparing the
        // recorded 42 with the actual 43.
        assertThat(verify(pact, CONFIGURATION.withProviderFactory(type -> new AnswerProvider(() -> 43))))
                .startsWith("1 failed interaction(s): ").contains("expected: 42", "but was: 43");
    }

    @Test
    void sourceThatDoesNotCompileFailsItsInteraction() {
        // The source calls undefined(), a method it never declares, so it cannot compile.
        final String source = "public class Test { public static void test(final Object provider) { undefined(); } }";
        // compileClass reports a compile error by throwing an exception with the message
        // "Compilation failed".
        assertThatThrownBy(() -> InMemoryCompilation.compileClass("Test", source)).hasMessage("Compilation failed");

        // The pact is built by hand around the broken source. Verification must turn the compile
        // exception into one failed interaction named "broken" instead of throwing.
        final Pact pact = new Pact(new Provider("AnswerProvider"), new Consumer("asker"), List.of(),
                List.of(new JavaSourceInteractionToBeVerified("broken", source, AnswerProvider.class)));
        assertThat(verify(pact, CONFIGURATION)).startsWith("1 failed interaction(s): The interaction broken raised an "
                + "unexpected exception:\njava.lang.RuntimeException: Compilation failed");
    }

    @Test
    void compilesTheRequestedClassBesideItsNestedClasses() throws Exception {
        // Nested compiles to a class file of its own, yet compileClass must return the class named
        // Test.
        final String source = "public class Test { static class Nested {} }";
        assertThat(InMemoryCompilation.compileClass("Test", source).getName()).isEqualTo("Test");
    }

    /**
     * Verification.verify groups its results by pact name. The first result's right side is the
     * summary text the tests compare.
     */
    private static String verify(final Pact pact, final Configuration configuration) {
        return Verification.verify(List.of(pact), ExecutionContext.of(configuration)).get(pact.getPactName()).get(0)
                .getRight();
    }
}
