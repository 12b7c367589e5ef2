/*
 * Runs nested consumer test classes through the JUnit engine and inspects their outcomes and the
 * pact files they write. Shop records interactions against a mocked repository behind a
 * UserService wrapped by the ConsumerContext. The other nested classes misuse the extension, and
 * their failure messages are collected and compared.
 */
package de.elveza.contract.environment.junit.consumer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import de.elveza.contract.Recording;
import de.elveza.contract.UserService;
import de.elveza.contract.UserService.User;
import de.elveza.contract.UserService.UserRepository;
import de.elveza.contract.provider.state.ParameterizedProviderState;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

class JavaContractConsumerExtensionTest {

    @ExtendWith(JavaContractConsumerExtension.class)
    static class Shop {

        private final ConsumerContext context;

        Shop(final ConsumerContext context) {
            this.context = context;
        }

        @Test
        void greets() {
            final UserRepository repository = mock(UserRepository.class);
            // The answer returns Alice through context.interaction, which ties each matching call
            // to the description findUser and the provider state for id 42.
            when(repository.find("42")).then(context.interaction("findUser",
                    new ParameterizedProviderState("user 42 exists", Map.of("id", "42")),
                    invocation -> new User("Alice", 30)));
            // The name "shop" is the consumer and so becomes the start of the file name
            // shop-UserService.json read below.
            final UserService service = context.pactFor(new UserService(repository), "shop");
            assertThat(service.greeting("42")).isEqualTo("Hello Alice");
            // Calls without a description are recorded but not part of the pact.
            when(repository.find("7")).thenReturn(new User("Bob", 7));
            service.greeting("7");
            // Without a consumer name, the pact goes to the file -UserService.json checked below;
            // this call has no description.
            context.pactFor(new UserService(repository)).user("7");
            when(repository.find("8")).then(context.interaction("findOther", invocation -> new User("Eve", 8)));
            context.pactFor(new UserService(repository)).user("8");
            // Passing the provider type instead of a name writes to the same file as the line
            // above, so that file holds findOther twice.
            context.pactFor(new UserService(repository), UserService.class).user("8");
        }
    }

    @Test
    void savesOnePactPerConsumerAndProvider() {
        Recording.run(Shop.class).assertStatistics(stats -> stats.failed(0));

        final String shopPact = Recording.file(TestConfiguration.PACTS.resolve("shop-UserService.json"));
        // In the file, the body is a JSON string whose text is the quoted greeting, hence the
        // escaped backslashes and quotes in the Java literal.
        assertThat(shopPact).contains("\"description\" : \"findUser\"", "\"name\" : \"user 42 exists\"",
                "\"id\" : \"42\"", "\"body\" : \"\\\"Hello Alice\\\"\"").doesNotContain("Bob");
        final String anonymousPact = Recording.file(TestConfiguration.PACTS.resolve("-UserService.json"));
        // Splitting on the findOther description gives three pieces for two occurrences, one from
        // each user("8") call.
        assertThat(anonymousPact.split("\"description\" : \"findOther\"")).hasSize(3);
    }

    @ExtendWith(JavaContractConsumerExtension.class)
    static class WithoutConsumerContext {
        @Test
        void test() {
        }
    }

    @ExtendWith(JavaContractConsumerExtension.class)
    static class WithConsumerContextParameter {

        WithConsumerContextParameter(final ConsumerContext context) {
        }

        @Test
        void test(final ConsumerContext context) {
        }
    }

    /**
     * Each test fails on its description: a description must be a Java identifier and must not be
     * a Java keyword.
     */
    @ExtendWith(JavaContractConsumerExtension.class)
    static class WithInvalidDescriptions {

        private final ConsumerContext context;

        WithInvalidDescriptions(final ConsumerContext context) {
            this.context = context;
        }

        @Test
        void dash() {
            find("get-user");
        }

        @Test
        void keyword() {
            find("class");
        }

        private void find(final String description) {
            final UserRepository repository = mock(UserRepository.class);
            when(repository.find("1")).then(context.interaction(description, invocation -> new User("A", 1)));
            context.pactFor(new UserService(repository)).user("1");
        }
    }

    /**
     * A class using the extension needs a constructor taking a ConsumerContext, and its test
     * methods may not declare one.
     */
    @Test
    void rejectsMisuse() {
        assertThat(failureMessages(WithoutConsumerContext.class)).singleElement().asString()
                .contains("has no constructor with a ConsumerContext parameter");
        assertThat(failureMessages(WithConsumerContextParameter.class)).singleElement().asString()
                .contains("declares a ConsumerContext parameter");
        assertThat(failureMessages(WithInvalidDescriptions.class)).containsExactlyInAnyOrder(
                "Must be a Java identifier, but is not: get-user", "Java keywords are not allowed: class");
    }

    private static Object[] failureMessages(final Class<?> consumerTestClass) {
        // Each failed event carries a TestExecutionResult whose throwable's message is taken;
        // orElseThrow fails the helper if either is missing.
        return Recording.run(consumerTestClass).failed().stream()
                .map(event -> event.getPayload(org.junit.platform.engine.TestExecutionResult.class).orElseThrow())
                .map(result -> result.getThrowable().orElseThrow().getMessage()).toArray();
    }
}
