/*
 * Static entry points for contract testing driven straight from Java code. The factory methods
 * build an Execution around a mock, spy or proxy provider: each delegates to the matching
 * Instantiation variant and wraps the triple it returns, together with a Consumer made from the
 * consumer id. Once consumer code has used the execution's instance, the save method for the same
 * provider kind reads the recorded interactions and writes a Pact to a FileRepository under a base
 * directory. On the provider side, reenactPacts replays the stored pacts and stores
 * PactReenactments next to them. verifyPacts then checks, for each execution in a context, that
 * the saved pact and its last re-enactment agree.
 */
package de.elveza.contract.environment.direct;

import de.elveza.contract.AbstractPact;
import de.elveza.contract.Consumer;
import de.elveza.contract.Contract;
import de.elveza.contract.Interaction;
import de.elveza.contract.Pact;
import de.elveza.contract.Provider;
import de.elveza.contract.execution.Execution;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.provider.mock.Instantiation;
import de.elveza.contract.provider.mock.InteractionRecording;
import de.elveza.contract.reenactment.AbstractResult;
import de.elveza.contract.reenactment.InteractionReenactment;
import de.elveza.contract.reenactment.PactReenactment;
import de.elveza.contract.reenactment.Reenacting;
import de.elveza.contract.repository.FileRepository;
import de.elveza.contract.transformation.ReturnValueTransformation;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Triple;
import org.mockito.listeners.MethodInvocationReport;

public interface JavaContract {

    public static <T> Execution<T> objectMock(Class<T> providerType,
            String consumerId, ExecutionContext context) {
        // Delegates with an empty transformation list; the other short overloads below follow the
        // same pattern.
        return objectMock(providerType, consumerId, Collections.emptyList(), context);
    }

    public static <T> Execution<T> objectMock(Class<T> providerType,
            String consumerId,
            List<ReturnValueTransformation> transformations,
            ExecutionContext context) {
        // The triple holds the Provider, the instance handed to consumer code, and the invocation
        // reports, which become the third Execution argument.
        final Triple<Provider<T>, T, List<MethodInvocationReport>> providerResult = Instantiation.objectMockProvider(
                providerType, context);
        return execution(providerResult, consumerId, transformations, context);
    }

    public static <T> Execution<T> staticMethodMock(Class<T> functionalInterface,
            Method staticMethod, String consumerId,
            ExecutionContext context) {
        return staticMethodMock(functionalInterface, staticMethod, consumerId,
                Collections.emptyList(), context);
    }

    public static <T> Execution<T> staticMethodMock(Class<T> functionalInterface,
            Method staticMethod, String consumerId,
            List<ReturnValueTransformation> transformations,
            ExecutionContext context) {
        final Triple<Provider<T>, T, List<MethodInvocationReport>> providerResult = Instantiation.staticMethodMockProvider(
                functionalInterface, staticMethod, context);
        return execution(providerResult, consumerId, transformations, context);
    }

    public static <T> Execution<T> objectSpy(Class<T> providerType,
            String consumerId, ExecutionContext context) {
        // No provider state and no constructor arguments are passed to the spy instantiation.
        return objectSpy(providerType, consumerId, Collections.emptyList(), null, context);
    }

    public static <T> Execution<T> objectSpy(Class<T> providerType,
            String consumerId,
            List<ReturnValueTransformation> transformations, String providerState,
            ExecutionContext context, Object... constructorArguments) {
        // The provider state and constructor arguments go only to the spy Instantiation; they are
        // not stored in the Execution itself.
        final Triple<Provider<T>, T, List<MethodInvocationReport>> providerResult = de.elveza.contract.provider.spy.Instantiation.objectSpyProvider(
                providerType, providerState, context, constructorArguments);
        return execution(providerResult, consumerId, transformations, context);
    }

    public static <T> Execution<T> staticMethodSpy(Class<T> functionalInterface,
            Method staticMethod, String consumerId,
            ExecutionContext context) {
        return staticMethodSpy(functionalInterface, staticMethod, consumerId,
                Collections.emptyList(), context);
    }

    public static <T> Execution<T> staticMethodSpy(Class<T> functionalInterface,
            Method staticMethod, String consumerId,
            List<ReturnValueTransformation> transformations,
            ExecutionContext context) {
        final Triple<Provider<T>, T, List<MethodInvocationReport>> providerResult = de.elveza.contract.provider.spy.Instantiation.staticMethodSpyProvider(
                functionalInterface, staticMethod, context);
        return execution(providerResult, consumerId, transformations, context);
    }

    public static <S, T extends S> Execution<S> objectProxy(Class<S> proxyInterface,
            T instanceToWrap, String consumerId, ExecutionContext context) {
        return objectProxy(proxyInterface, instanceToWrap, consumerId,
                Collections.emptyList(), context);
    }

    public static <S, T extends S> Execution<S> objectProxy(Class<S> proxyInterface,
            T instanceToWrap, String consumerId,
            List<ReturnValueTransformation> transformations,
            ExecutionContext context) {
        // Unlike mocks and spies, proxies also receive the transformations at instantiation, and
        // the third triple element is a list of Interactions rather than Mockito invocation
        // reports.
        final Triple<Provider<S>, S, List<Interaction<T>>> providerResult = de.elveza.contract.provider.proxy.Instantiation.objectProxyProvider(
                proxyInterface, instanceToWrap, context, transformations);
        return execution(providerResult, consumerId, transformations, context);
    }

    public static <T> Execution<T> staticMethodProxy(Class<T> functionalInterface,
            Method staticMethod, String consumerId,
            ExecutionContext context) {
        return staticMethodProxy(functionalInterface, staticMethod, consumerId,
                Collections.emptyList(), context);
    }

    public static <T> Execution<T> staticMethodProxy(Class<T> functionalInterface,
            Method staticMethod, String consumerId,
            List<ReturnValueTransformation> transformations,
            ExecutionContext context) {
        final Triple<Provider<T>, T, List<Interaction<Object>>> providerResult = de.elveza.contract.provider.proxy.Instantiation.staticMethodProxyProvider(
                functionalInterface, staticMethod, context, transformations);
        return execution(providerResult, consumerId, transformations, context);
    }

    /**
     * The generic M lets one method accept both report lists and interaction lists. Left, middle
     * and right map to Execution's first three arguments in that order, and each call creates a
     * new Consumer from the id.
     */
    private static <S, T extends S, M> Execution<T> execution(
            final Triple<Provider<T>, T, M> providerResult, String consumerId,
            List<ReturnValueTransformation> transformations,
            ExecutionContext context) {
        final Consumer consumer = new Consumer(consumerId);
        return new Execution<>(providerResult.getLeft(),
                providerResult.getMiddle(), providerResult.getRight(), consumer,
                transformations, context);
    }

    public static <T> void saveMockPact(Path baseDir, Execution<T> execution) {
        // Uses the mock package's InteractionRecording, which pairs with the objectMock and
        // staticMethodMock factories. The spy and proxy save methods below each use their own
        // package's recording in the same way.
        final List<Interaction<T>> interactions = InteractionRecording
                .getInteractions(execution);
        savePact(baseDir, execution, interactions);
    }

    public static <T> void saveSpyPact(Path baseDir, Execution<T> execution) {
        final List<Interaction<T>> interactions = de.elveza.contract.provider.spy.InteractionRecording
                .getInteractions(execution);
        savePact(baseDir, execution, interactions);
    }

    public static <T> void saveProxyPact(Path baseDir, Execution<T> execution) {
        final List<Interaction<T>> interactions = de.elveza.contract.provider.proxy.InteractionRecording
                .getInteractions(execution);
        savePact(baseDir, execution, interactions);
    }

    private static <T> void savePact(Path baseDir, Execution<T> execution,
            List<Interaction<T>> interactions) {
        // The pact takes provider, consumer and recording transformations from the execution, so
        // it describes the same setup the interactions were recorded under.
        final Pact<T> pact = new Pact<>(execution.provider, execution.consumer,
                execution.recordingTransformations, interactions);
        final FileRepository<T, Interaction<T>, Pact<T>, Pact> pactRepository = new FileRepository<>(
                baseDir, Pact.class);
        // The execution's context is passed along with the pact when it is added to the
        // repository.
        pactRepository.add(pact, execution.context);
    }

    /**
     * Returns only failing executions, each mapped to a reason text. Executions that pass yield
     * null and are filtered out, so an empty map means every execution in the context verified.
     */
    public static Map<Execution<?>, String> verifyPacts(Path baseDir,
            ExecutionContext executionContext) {
        // Both repositories share baseDir, and lookups in both are keyed by provider id and
        // consumer id.
        final FileRepository<Object, Interaction<Object>, Pact<Object>, Pact> pactRepository = new FileRepository<>(
                baseDir, Pact.class);
        final FileRepository<Object, InteractionReenactment<Object>, PactReenactment<Object, InteractionReenactment<Object>>, PactReenactment> reenactmentRepository = new FileRepository<>(
                baseDir, PactReenactment.class);

        return executionContext.getExecutions().stream()
                .map(verifyPact(pactRepository, reenactmentRepository))
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Checks run in a fixed order: pact saved, re-enactment stored, last re-enactment not failed,
     * interactions matching. The first failing check supplies the reason, and later checks are
     * skipped.
     */
    private static Function<Execution<?>, Map.Entry<Execution<?>, String>> verifyPact(
            FileRepository<Object, Interaction<Object>, Pact<Object>, Pact> pactRepository,
            FileRepository<Object, InteractionReenactment<Object>, PactReenactment<Object, InteractionReenactment<Object>>, PactReenactment> reenactmentRepository) {
        return (execution) -> {
            final Optional<Pact<Object>> optionalPact = pactRepository
                    .get(execution.provider.id, execution.consumer.id);
            if (optionalPact.isEmpty()) {
                return failValidation(execution, "it has not been saved");
            }
            Pact<Object> pact = optionalPact.get();

            final Optional<PactReenactment<Object, InteractionReenactment<Object>>> optionalReenactment = reenactmentRepository
                    .get(execution.provider.id, execution.consumer.id);
            if (optionalReenactment.isEmpty()) {
                return failValidation(execution, "it has never been re-enacted");
            }
            PactReenactment<Object, InteractionReenactment<Object>> reenactment = optionalReenactment
                    .get();

            // Only the failure outcome is rejected here; any other outcome goes on to the
            // interaction comparison.
            if (reenactment.result.outcome.equals(AbstractResult.Outcome.failure)) {
                return failValidation(execution, "the last re-enactment failed");
            }

            if (interactionsDiffer(pact, reenactment)) {
                return failValidation(execution,
                        "the last re-enactment had different interactions than the current pact");
            }

            return null;
        };
    }

    private static boolean interactionsDiffer(Pact<Object> pact,
            PactReenactment<Object, InteractionReenactment<Object>> reenactment) {
        // A size mismatch decides the result without any element comparison. For example, a pact
        // with 3 interactions against a re-enactment with 2 returns true at once.
        final int numberOfInteractions = pact.interactions.size();
        if (numberOfInteractions != reenactment.interactions.size()) {
            return true;
        }
        // Compares position by position, so the same interactions in a different order count as
        // different.
        return IntStream.range(0, numberOfInteractions).anyMatch(index -> interactionDiffers(
                pact.interactions.get(index), reenactment.interactions.get(index)));
    }

    private static boolean interactionDiffers(Interaction<Object> interaction,
            InteractionReenactment<Object> reenactment) {
        // Whether two entries match is decided entirely by Interaction.isReenactedBy.
        return !interaction.isReenactedBy(reenactment);
    }

    public static Map.Entry<Execution<?>, String> failValidation(Execution<?> execution,
            String reason) {
        // Produces an entry of the same shape that verifyPacts collects into its result map.
        return new AbstractMap.SimpleImmutableEntry<>(execution, reason);
    }

    @Deprecated
    public static <T> void verifyThatPactHasBeenReenacted(Path baseDir,
            Execution<T> execution) {
        // Fails only when no re-enactment is stored at all; the outcome and interactions of a
        // stored one are not examined here, unlike in verifyPacts.
        if (!pactHasBeenReenacted(baseDir, execution)) {
            throw new IllegalStateException(
                    "The pact " + execution.provider.id + "/" + execution.consumer.id
                            + " has been saved but no re-enactment result from the provider is available. Aborting.");
        }
    }

    @Deprecated
    public static <T> boolean pactHasBeenReenacted(Path baseDir,
            Execution<T> execution) {
        final FileRepository<Object, Interaction<Object>, AbstractPact<Object, Interaction<Object>>, PactReenactment> reenactmentRepository = new FileRepository<>(
                baseDir, PactReenactment.class);
        // Checks presence only, keyed by the execution's provider id and consumer id.
        return reenactmentRepository
                .get(execution.provider.id, execution.consumer.id).isPresent();
    }

    public static <T, I extends Interaction<T>, IR extends InteractionReenactment<T>> void reenactPacts(
            Path baseDir, String providerId,
            Function<String, T> providerFactory) {
        final FileRepository<T, Interaction<T>, Pact<T>, Pact> pactRepository = new FileRepository<>(
                baseDir, Pact.class);
        // Loads every stored pact for the given provider, whatever its consumer, and bundles them
        // into one Contract for replay.
        final List<Pact<T>> pacts = pactRepository.getByProvider(providerId);
        final Contract<T> contract = new Contract<>(pacts);

        // Reenacting uses providerFactory to obtain provider instances from a String while
        // replaying the contract.
        final List<PactReenactment<T, IR>> pactReenactments = Reenacting
                .reenact(contract, providerFactory);
        final FileRepository<T, IR, PactReenactment<T, IR>, PactReenactment> reenactmentRepository = new FileRepository<>(
                baseDir, PactReenactment.class);
        // Results are stored with a new, empty ExecutionContext rather than one supplied by the
        // caller.
        reenactmentRepository.addAll(pactReenactments, new ExecutionContext());
    }

}
