/*
 * Records one interaction of GreetingService for the consumer "frontend". The mocked repository's
 * answer comes from context.interaction, which ties the description "greetAlice" and a provider
 * state with id "42" to the value "Alice". The test then calls the instance that pactFor returns.
 */
package com.example.greeting;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import de.elveza.contract.environment.junit.consumer.ConsumerContext;
import de.elveza.contract.environment.junit.consumer.JavaContractConsumerExtension;
import de.elveza.contract.provider.state.ParameterizedProviderState;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The consumer "frontend" calls GreetingService; after the class the extension saves
 * target/pacts/frontend-GreetingService.json.
 */
@ExtendWith(JavaContractConsumerExtension.class)
class GreetingConsumerTest {

    private final ConsumerContext context;

    /**
     * JUnit resolves this parameter through the extension registered on the class.
     */
    GreetingConsumerTest(final ConsumerContext context) {
        this.context = context;
    }

    @Test
    void greetsAlice() {
        final NameRepository repository = mock(NameRepository.class);
        when(repository.nameOf("42")).then(context.interaction("greetAlice",
                new ParameterizedProviderState("a user named Alice", Map.of("id", "42")), invocation -> "Alice"));
        // The assertion calls the instance returned here, not the GreetingService passed in, and
        // "frontend" is the consumer name.
        final GreetingService service = context.pactFor(new GreetingService(repository), "frontend");

        // Only the start is checked, because the greeting ends with the current time, e.g. " (at
        // 13:05:12)".
        assertThat(service.greeting("42")).startsWith("Hello Alice");
    }

}
