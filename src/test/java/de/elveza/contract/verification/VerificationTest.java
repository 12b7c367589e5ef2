/*
 * Tests verification of recorded pacts against a UserService provider, along with related
 * features. Each nested consumer class is a scenario that Recording.record runs to write a pact
 * under PACTS. The outer tests then verify that pact using providerConfiguration, whose provider
 * looks users up in the users map and whose provider-state callbacks log to callbacks. Tests fill
 * users before verifying, so the same pact passes or fails depending on what the map holds. Other
 * tests cover result serialization, return-value transformations, values taken from provider
 * state, field provider states, and the JDK's maps and collections.
 */
package de.elveza.contract.verification;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import de.elveza.contract.Pact;
import de.elveza.contract.Recording;
import de.elveza.contract.UserService;
import de.elveza.contract.UserService.User;
import de.elveza.contract.UserService.UserRepository;
import de.elveza.contract.config.Configuration;
import de.elveza.contract.config.MatchingStrategyConfig;
import de.elveza.contract.environment.junit.consumer.ConsumerContext;
import de.elveza.contract.environment.junit.consumer.JavaContractConsumerExtension;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.pact.PactInput;
import de.elveza.contract.pact.PactName;
import de.elveza.contract.provider.state.ParameterizedProviderState;
import de.elveza.contract.transformation.Instantiation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

public class VerificationTest {

    static final Path PACTS = Path.of("target", "verification-pacts");

    /**
     * Builds a new empty configuration on each call, sending every provider's pacts to PACTS.
     */
    static Configuration configuration() {
        return Configuration.empty().withPathForPactsOfProviders(provider -> PACTS);
    }

    /**
     * Public, static, with one parameter and a result, so it is accepted as a return-value
     * transformation. It keeps the age and replaces the name.
     */
    public static User anonymized(final User user) {
        return new User("anonymous", user.age());
    }

    static class Shop {

        @RegisterExtension
        static JavaContractConsumerExtension extension = new JavaContractConsumerExtension(configuration());

        private final ConsumerContext context;

        Shop(final ConsumerContext context) {
            this.context = context;
        }

        @Test
        void findsUser() {
            final UserRepository repository = mock(UserRepository.class);
            // The interaction carries the provider state "user exists" with the parameter id=42,
            // which the setup callback receives during verification.
            when(repository.find("42")).then(context.interaction("findUser",
                    new ParameterizedProviderState("user exists", Map.of("id", "42")),
                    invocation -> new User("Alice", 30)));
            // The consumer gets back the mocked Alice, 30, through the captured provider.
            assertThat(context.pactFor(new UserService(repository), "shop").user("42")).isEqualTo(new User("Alice", 30));
        }
    }

    /**
     * The provider of the verification: its users are set up from the provider state's params.
     */
    private final Map<String, User> users = new HashMap<>();
    /**
     * Logs the setup and teardown callbacks in the order they run.
     */
    private final List<String> callbacks = new ArrayList<>();

    private Configuration providerConfiguration(final Map<String, Object> providerStateContext) {
        // The repository is a lookup in users, so an id with no entry yields null. The factory
        // ignores the requested type.
        return configuration().withProviderFactory(type -> new UserService(users::get))
                .withProviderStateCallbacks((provider, state) -> {
                    callbacks.add("set up " + state.name + " " + state.params);
                    return providerStateContext;
                }, (provider, state) -> callbacks.add("tear down " + state.name));
    }

    private static Pair<PactVerificationResult, String> verify(final Pact pact, final Configuration configuration) {
        // Takes the first result for this pact: the verification result paired with its summary
        // text.
        return Verification.verify(List.of(pact), ExecutionContext.of(configuration)).get(pact.getPactName()).get(0);
    }

    @Test
    void verifiesThePactAgainstTheProvider() {
        final Configuration configuration = providerConfiguration(Map.of());
        final Pact pact = Recording.record(Shop.class, PACTS.resolve("shop-UserService.json"), configuration);

        // Matches the recorded Alice, 30 before the first verification.
        users.put("42", new User("Alice", 30));
        final Pair<PactVerificationResult, String> passed = verify(pact, configuration);
        assertThat(passed.getRight()).isEqualTo("1 successful interaction(s)");
        assertThat(passed.getLeft().success).isTrue();
        // Setup runs with the recorded params and teardown follows it, once each for the single
        // interaction.
        assertThat(callbacks).containsExactly("set up user exists {id=42}", "tear down user exists");

        // Changing the age to 31 makes the actual return value differ, and every matching strategy
        // must report that as a failure.
        users.put("42", new User("Alice", 31));
        for (final MatchingStrategyConfig strategy : MatchingStrategyConfig.values()) {
            final Pair<PactVerificationResult, String> failed = verify(pact, configuration.withMatchingStrategy(strategy));
            assertThat(failed.getRight()).startsWith("1 failed interaction(s): ").contains("findUser");
            assertThat(failed.getLeft().success).isFalse();
        }
    }

    @Test
    void writesAndReadsVerificationResults() {
        final Configuration configuration = configuration();
        // A successful result for the pact between provider UserService and consumer "shop".
        final PactVerificationResult result = new PactVerificationResult(
                new PactName(new de.elveza.contract.Provider("UserService"), new de.elveza.contract.Consumer("shop")),
                true);
        // The result must survive a round trip through a JSON string and then through a file
        // unchanged.
        assertThat(PactVerificationResultInput.fromJSON(PactVerificationResultOutput.toJSON(result, configuration),
                configuration)).isEqualTo(result);
        final Path file = PACTS.resolve("result.json");
        PactVerificationResultOutput.serialize(result, file, configuration);
        assertThat(PactVerificationResultInput.deserialize(file.toFile(), configuration)).isEqualTo(result);
    }

    static class Anonymizing {

        @RegisterExtension
        static JavaContractConsumerExtension extension = new JavaContractConsumerExtension(
                recordingTransformation(configuration()));

        private final ConsumerContext context;

        Anonymizing(final ConsumerContext context) {
            this.context = context;
        }

        @Test
        void findsUser() {
            final UserRepository repository = mock(UserRepository.class);
            when(repository.find("42")).then(context.interaction("findUser", invocation -> new User("Alice", 30)));
            // The caller gets the value as the provider returns it; the pact holds the transformed one.
            assertThat(context.pactFor(new UserService(repository), "anonymizing").user("42"))
                    .isEqualTo(new User("Alice", 30));
        }
    }

    /**
     * Wraps the checked NoSuchMethodException so the method can be called from a static field
     * initializer.
     */
    static Configuration recordingTransformation(final Configuration configuration) {
        try {
            return configuration.addRecordingTransformation(
                    Instantiation.returnValueTransformation(VerificationTest.class.getMethod("anonymized", User.class)));
        } catch (final NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void transformsRecordedAndActualReturnValues() {
        final Configuration configuration = providerConfiguration(Map.of());
        final Path file = PACTS.resolve("anonymizing-UserService.json");
        final Pact pact = Recording.record(Anonymizing.class, file, configuration);
        // The file holds the transformed name and the signature of the transformation method, so
        // verification can apply the method again.
        assertThat(Recording.file(file)).contains("\"name\" : \"anonymous\"",
                "\"method\" : \"de.elveza.contract.verification.VerificationTest.anonymized(de.elveza.contract.UserService$User)\"");
        // The pact carries the same transformations that the configuration added.
        assertThat(pact.recordingTransformations).isEqualTo(recordingTransformation(configuration).recordingTransformations);

        // Bob differs from the recorded Alice, but the actual value is anonymized too, so both
        // become anonymous, 30 and the interaction passes.
        users.put("42", new User("Bob", 30));
        assertThat(verify(pact, configuration).getRight()).isEqualTo("1 successful interaction(s)");
    }

    static class FromProviderState {

        @RegisterExtension
        static JavaContractConsumerExtension extension = new JavaContractConsumerExtension(configuration());

        private final ConsumerContext context;

        FromProviderState(final ConsumerContext context) {
            this.context = context;
        }

        @Test
        void findsUser() {
            final String id = "42";
            final String name = "Alice";
            final UserRepository repository = mock(UserRepository.class);
            when(repository.find(id)).then(context.interaction("findUser",
                    new ParameterizedProviderState("a user", Map.of()), invocation -> new User(name, 30)));
            final UserService service = context.pactFor(new UserService(repository), "stateful");
            // Registers the id and name under the expressions userId and userName, which the
            // written pact must contain.
            context.registerValueFromProviderState("userId", id);
            context.registerValueFromProviderState("userName", name);
            service.user(id);
        }
    }

    @Test
    void takesValuesFromTheProviderState() {
        // The setup callback returns userId=7 and userName=Bob, so verification calls with 7 and
        // expects Bob in place of the recorded 42 and Alice.
        final Configuration configuration = providerConfiguration(Map.of("userId", "7", "userName", "Bob"));
        final Path file = PACTS.resolve("stateful-UserService.json");
        final Pact pact = Recording.record(FromProviderState.class, file, configuration);
        assertThat(Recording.file(file)).contains("\"expression\" : \"userId\"", "\"expression\" : \"userName\"");

        // Makes user 7 return Bob, 30, which matches the values taken from provider state.
        users.put("7", new User("Bob", 30));
        assertThat(verify(pact, configuration).getRight()).isEqualTo("1 successful interaction(s)");

        // The setup callback returns no values, so the expressions cannot be resolved and the
        // interaction fails with "Failed to find expression".
        final Configuration withoutValues = providerConfiguration(Map.of());
        assertThat(verify(de.elveza.contract.repository.pact.PactIo.readPact(file.toFile(), withoutValues), withoutValues).getRight())
                .startsWith("1 failed interaction(s): ").contains("Failed to find expression");
    }

    static class Greeter {
        private String greeting = "Hello";

        public String greet() {
            return greeting;
        }
    }

    @Test
    void setsFieldsOfTheProvider() {
        // A hand-written pact whose FieldsProviderState sets the greeting field to "Hi". Both %s
        // and %1$s are filled with Greeter's class name.
        final String json = """
                {"provider": {"name": "Greeter"}, "consumer": {"name": "shop"}, "interactions": [{
                  "description": "greet", "clazz": "%s", "methodName": "greet", "returnValue": "Hi",
                  "providerState": {"@class": "de.elveza.contract.provider.state.FieldsProviderState",
                    "fieldValues": {"%1$s.greeting": "Hi"}}}]}
                """.formatted(Greeter.class.getName());
        final Configuration configuration = configuration();
        final Pact pact = PactInput.fromJSON(json, configuration, true);
        // The default provider factory runs no constructor, so only the provider state sets the field.
        assertThat(verify(pact, configuration).getRight()).isEqualTo("1 successful interaction(s)");

        // An unknown instance type fails while the pact is read, and the cause is a
        // ClassNotFoundException.
        assertThatThrownBy(() -> PactInput.fromJSON(json.replace(Greeter.class.getName(), "a.Missing"), configuration, true))
                .hasRootCauseInstanceOf(ClassNotFoundException.class).hasMessageContaining("Failed to load instance type");
    }

    /**
     * Returns maps and the JDK's own list and set classes, which a pact reads back as other classes.
     */
    public static class Labels {
        private final UserRepository repository;

        public Labels(final UserRepository repository) {
            this.repository = repository;
        }

        /**
         * Each public method calls repository.find exactly once through here, so each yields one
         * interaction.
         */
        private String name(final String id) {
            return repository.find(id).name();
        }

        public Map<String, String> hashMap(final String id) {
            return new HashMap<>(Map.of(id, name(id)));
        }

        public Map<String, String> mapOf(final String id) {
            return Map.of(id, name(id));
        }

        public List<String> listOf(final String id) {
            // listOf adds the constant "spare" after the looked-up name.
            return List.of(name(id), "spare");
        }

        public List<String> toList(final String id) {
            return Stream.of(id).map(this::name).toList();
        }

        public Set<String> setOf(final String id) {
            return Set.of(name(id));
        }

        public List<String> asList(final String id) {
            return Arrays.asList(name(id), "spare");
        }

        public List<String> arrayList(final String id) {
            return new ArrayList<>(List.of(name(id)));
        }
    }

    /**
     * The Labels method names, which double as interaction descriptions. They are invoked
     * reflectively in this order.
     */
    static final List<String> LABELS = List.of("hashMap", "mapOf", "listOf", "toList", "setOf", "asList", "arrayList");

    static class Labelling {

        @RegisterExtension
        static JavaContractConsumerExtension extension = new JavaContractConsumerExtension(configuration());

        private final ConsumerContext context;

        Labelling(final ConsumerContext context) {
            this.context = context;
        }

        @Test
        void labels() throws Exception {
            final UserRepository repository = mock(UserRepository.class);
            final Labels labels = context.pactFor(new Labels(repository), "labelling");
            for (final String description : LABELS) {
                // Restubs find("42") before each call, so each method's lookup records its own
                // interaction named after that method.
                doAnswer(context.interaction(description, invocation -> new User("Alice", 30))).when(repository).find("42");
                // Invokes through the captured labels, so each call is recorded under the current
                // description.
                Labels.class.getMethod(description, String.class).invoke(labels, "42");
            }
        }
    }

    @Test
    void verifiesMapsAndCollectionsOfTheJdk() {
        final Path file = PACTS.resolve("labelling-Labels.json");
        // The provider returns Alice, 30, the same user that was recorded, so nothing changes.
        final Configuration unchanged = configuration().withProviderFactory(type -> new Labels(id -> new User("Alice", 30)));
        final Pact pact = Recording.record(Labelling.class, file, unchanged);
        // There is exactly one interaction per method, in LABELS order.
        assertThat(pact.interactions).extracting(interaction -> interaction.description).containsExactlyElementsOf(LABELS);
        assertThat(verify(pact, unchanged).getRight()).isEqualTo("7 successful interaction(s)");

        // With Bob every returned value differs, so all 7 interactions must fail as mismatches,
        // without reading back the JDK collections raising an exception.
        final Configuration changed = configuration().withProviderFactory(type -> new Labels(id -> new User("Bob", 30)));
        assertThat(verify(de.elveza.contract.repository.pact.PactIo.readPact(file.toFile(), changed), changed).getRight())
                .startsWith("7 failed interaction(s): ").doesNotContain("unexpected exception");
    }
}
