/*
 * Records calls directly through a ConsumerContext built on a shared ExecutionContext, then writes
 * and reads pacts both as pact files and in the library's own JSON. One test registers type
 * matchers for values and checks that they appear as matching rules in the file. It also checks
 * that those rules survive reading and verification against a different provider. Another test
 * shows that a stopped recording still passes the provider's exception through, and the last
 * round-trips an interaction through PactOutput and PactInput.
 */
package de.elveza.contract.environment.junit.consumer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import de.elveza.contract.Interaction;
import de.elveza.contract.Pact;
import de.elveza.contract.Recording;
import de.elveza.contract.UserService;
import de.elveza.contract.UserService.User;
import de.elveza.contract.UserService.UserRepository;
import de.elveza.contract.config.Configuration;
import de.elveza.contract.environment.direct.consumer.Instantiation;
import de.elveza.contract.environment.direct.consumer.Persistence;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingContainerExecution;
import de.elveza.contract.interaction.json.InteractionToBeVerified;
import de.elveza.contract.pact.PactInput;
import de.elveza.contract.pact.PactOutput;
import de.elveza.contract.pact.matching.MatchingRule;
import de.elveza.contract.provider.state.ParameterizedProviderState;
import de.elveza.contract.repository.pact.PactIo;
import de.elveza.contract.verification.Verification;
import de.elveza.contract.verification.VerificationTest;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Records through a ConsumerContext of its own, so that the test has the execution context.
 */
class RecordedPactTest {

    /**
     * Pacts of this class are saved here, relative to the working directory.
     */
    static final Path PACTS = Path.of("target", "recorded-pacts");

    private final Configuration configuration = Configuration.empty();
    private final ExecutionContext executionContext = ExecutionContext.of(configuration);
    private final ConsumerContext consumerContext = new ConsumerContext(executionContext);

    /**
     * Records one findUser call for id 42 that returns the given user, under the state "user
     * exists", with the consumer name direct.
     */
    private void findUser(final User user) {
        final UserRepository repository = mock(UserRepository.class);
        when(repository.find("42")).then(consumerContext.interaction("findUser",
                new ParameterizedProviderState("user exists", Map.of("id", "42")), invocation -> user));
        consumerContext.pactFor(new UserService(repository), "direct").user("42");
    }

    @Test
    void writesMatchingRulesOfRegisteredValues() {
        final User alice = new User("Alice", 30);
        // Registering Alice's name attaches a type matcher to that value. "spare" is never part of
        // a return value here, and the containsExactly check below shows it adds no rule.
        executionContext.registerMatcherForValue(alice.name(), "type");
        executionContext.registerMatcherForValue("spare", "type");
        findUser(alice);
        final UserRepository repository = mock(UserRepository.class);
        when(repository.find("42")).then(consumerContext.interaction("listUser", invocation -> alice));
        // Records a second interaction on VerificationTest.Labels, whose pact file is checked at
        // the end.
        consumerContext.pactFor(new VerificationTest.Labels(repository), "direct").listOf("42");
        // Saving writes one file per consumer and provider pair, here direct-UserService.json and
        // direct-Labels.json.
        Persistence.saveJavaPact(PACTS, consumerContext.getExecutions(), executionContext);

        final Path file = PACTS.resolve("direct-UserService.json");
        // The rule path is written relative to the response body, so $.returnValue.name appears as
        // $.name.
        assertThat(Recording.file(file)).contains("\"$.name\" : {", "\"match\" : \"type\"");
        // The provider built for verification always returns Bob aged 30, not Alice.
        final Configuration provider = configuration.withProviderFactory(type -> new UserService(id -> new User("Bob", 30)));
        final Pact pact = PactIo.readPact(file.toFile(), provider);
        // Reading puts the $.returnValue prefix back on the path that writing had dropped.
        assertThat(((InteractionToBeVerified) pact.interactions.get(0)).matchingRules.values())
                .containsExactly(Map.of("$.returnValue.name", List.of(new MatchingRule("type"))));
        // Verification against Bob succeeds because name is matched by type rather than by value.
        // The file holds only the findUser interaction, hence the count of one.
        assertThat(Verification.verify(List.of(pact), ExecutionContext.of(provider)).get(pact.getPactName()).get(0)
                .getRight()).isEqualTo("1 successful interaction(s)");
        // The second element of the returned list (after its type id) has the path of its own index.
        assertThat(Recording.file(PACTS.resolve("direct-Labels.json"))).contains("\"$[1][1]\" : {");
    }

    @Test
    void passesTheProvidersExceptionOnAfterCaptureStopped() {
        // The provider throws on every lookup, and objectProxy wraps it for recording.
        final RecordingContainerExecution<UserService> execution = Instantiation.objectProxy(new UserService(id -> {
            throw new IllegalStateException("down");
        }), "UserService", "direct", executionContext);
        // After stop nothing is captured, yet the call must still reach the provider and rethrow
        // its exception unchanged.
        execution.stop();
        assertThatThrownBy(() -> execution.augmentedProviderInstance.user("42")).isInstanceOf(IllegalStateException.class)
                .hasMessage("down");
    }

    @Test
    void writesAndReadsPactsInTheLibrarysJson() {
        findUser(new User("Alice", 30));
        // The first execution is the UserService recording made by findUser.
        final RecordingContainerExecution<?> execution = consumerContext.getExecutions().get(0);
        // The pact is assembled by hand from the execution's interaction contexts instead of
        // through Persistence.
        final Pact pact = new Pact(execution.provider, execution.consumer, List.of(), execution.interactionContexts
                .stream().map(context -> context.toInteraction(execution)).collect(Collectors.toList()));

        // The in-memory round trip through the library's JSON must give back the description,
        // arguments, return value and provider state as recorded.
        final Interaction read = PactInput.fromJSON(PactOutput.toJSON(pact, executionContext, Optional.empty()),
                configuration, true).interactions.get(0);
        assertThat(read.description).isEqualTo("findUser");
        assertThat(read.arguments).containsExactly("42");
        assertThat(read.returnValue).isEqualTo(new User("Alice", 30));
        assertThat(read.providerState).isEqualTo(new ParameterizedProviderState("user exists", Map.of("id", "42")));

        // The same pact then goes through a file, which must yield the same return value as the
        // in-memory round trip.
        final Path file = Path.of("target", "direct-library.json");
        PactOutput.serialize(pact, file, executionContext);
        assertThat(PactInput.deserialize(file.toFile(), configuration, true).interactions.get(0).returnValue)
                .isEqualTo(read.returnValue);
    }
}
