/*
 * Verifies recorded pacts by replaying each of their interactions against a live provider, then
 * summarising the outcome under each pact's name. For each pact, two replay functions are built:
 * one for JSON-loaded interactions, which invokes the recorded method by reflection and passes the
 * return value, possibly transformed, to the configured matching strategy. The other is for
 * Java-source interactions, which verify themselves against a constructed provider instance. Both
 * share one counter per pact that is incremented on each failure and decides success and the
 * summary text. Parameterized provider states are set up before a JSON replay and torn down after
 * it, whatever the outcome.
 */
package de.elveza.contract.verification;

import static de.elveza.contract.io.ObjectMapping.objectMapper;
import static java.lang.String.format;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.mapping;
import static java.util.stream.Collectors.toList;

import de.elveza.contract.Interaction;
import de.elveza.contract.Pact;
import de.elveza.contract.config.Configuration;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.interaction.java.JavaSourceInteractionToBeVerified;
import de.elveza.contract.interaction.json.InteractionToBeModifiedByGenerators;
import de.elveza.contract.interaction.json.InteractionToBeVerified;
import de.elveza.contract.pact.PactName;
import de.elveza.contract.provider.construction.ProviderConstruction;
import de.elveza.contract.provider.state.ParameterizedProviderState;
import de.elveza.contract.transformation.ReturnValueTransformation;
import de.elveza.contract.transformation.Transformation;
import de.elveza.contract.util.StackTraces;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.ComparisonFailure;

public interface Verification {

	static Map<PactName, List<Pair<PactVerificationResult, String>>> verify(final List<Pact> pacts,
			final ExecutionContext executionContext) {
		// Uses the system clock; the overload below lets callers supply their own.
		return verify(pacts, executionContext, System::currentTimeMillis);
	}

	static Map<PactName, List<Pair<PactVerificationResult, String>>> verify(final List<Pact> pacts,
			final ExecutionContext executionContext, final Supplier<Long> clockForMillisecondsTimestamp) {
		// Grouping is by pact name, so pacts sharing a name land in one list in stream order, e.g.
		// pacts A, A, B give {A: [r1, r2], B: [r3]}.
		return pacts.stream().map(verify(executionContext, clockForMillisecondsTimestamp)).collect(
				groupingBy(Pair::getLeft, mapping(Pair::getRight, toList())));
	}

	static Function<Pact, Pair<PactName, Pair<PactVerificationResult, String>>> verify(
			final ExecutionContext executionContext, final Supplier<Long> clockForMillisecondsTimestamp) {
		return pact -> {
			// A fresh counter per pact keeps failures of one pact out of the next pact's result.
			final var failureCount = new AtomicInteger();
			// Successful reenactments carry a null message and are filtered out, so only failure
			// messages are joined, one per line.
			final var verificationFailures = pact.interactions.stream()//
					.map(reenact(pact, executionContext, failureCount))//
					.filter(reenactment -> !reenactment.getLeft())//
					.map(Pair::getRight)//
					.collect(joining("\n"));
			final var success = failureCount.get() == 0;
			// E.g. three interactions that all pass give "3 successful interaction(s)"; one
			// failure gives "1 failed interaction(s): " followed by its message.
			final var description = failureCount.get() == 0 ? pact.interactions.size() + " successful interaction(s)"
					: failureCount.get() + " failed interaction(s): " + verificationFailures;
			final var result = new PactVerificationResult(pact.getPactName(), success);
			final var resultAndMessage = new ImmutablePair<>(result, description);
			return new ImmutablePair<>(pact.getPactName(), resultAndMessage);
		};
	}

	private static Function<Interaction, Pair<Boolean, String>> reenact(final Pact pact,
			final ExecutionContext executionContext, final AtomicInteger failureCount) {
		// Both replay functions are built once per pact, so the object mapper is created once per
		// pact rather than per interaction.
		final var reenactJson = reenactJson(pact.recordingTransformations, executionContext,
				failureCount);
		final var reenactJava = reenactJava(executionContext.configuration, failureCount);
		return interaction -> {
			// Dispatch is by runtime subtype; any other subtype throws out of the stream instead
			// of being counted as a failure.
			if (interaction instanceof InteractionToBeModifiedByGenerators) {
				return reenactJson.apply((InteractionToBeModifiedByGenerators) interaction);
			} else if (interaction instanceof JavaSourceInteractionToBeVerified) {
				return reenactJava.apply((JavaSourceInteractionToBeVerified) interaction);
			}
			throw new IllegalArgumentException("Unexpected " + Interaction.class.getSimpleName() + " subtype: "
					+ interaction.getClass().getName());
		};
	}

	private static Function<JavaSourceInteractionToBeVerified, Pair<Boolean, String>> reenactJava(
			final Configuration configuration, final AtomicInteger failureCount) {
		return interaction -> {
			// The provider is constructed outside the try, so a construction error propagates
			// rather than being counted.
			final var providerInstance = ProviderConstruction
					.getInstance(interaction.clazz, configuration.providerFactory);
			try {
				interaction.verify(providerInstance);
				return new ImmutablePair<>(true, null);
			} catch (final ComparisonFailure f) {
				failureCount.incrementAndGet();
				return new ImmutablePair<>(false, f.getMessage());
			} catch (final InvocationTargetException e) {
				failureCount.incrementAndGet();
				return new ImmutablePair<>(false, format("The interaction %s raised an unexpected exception:\n%s",
						interaction.description, StackTraces.getStackTrace(e.getCause())));
			} catch (final Throwable t) {
				failureCount.incrementAndGet();
				return new ImmutablePair<>(false, format("The interaction %s raised an unexpected exception:\n%s",
						interaction.description, StackTraces.getStackTrace(t)));
			}
		};
	}

	private static Function<InteractionToBeModifiedByGenerators, Pair<Boolean, String>> reenactJson(
			final List<ReturnValueTransformation> recordingTransformations, final ExecutionContext executionContext,
			final AtomicInteger failureCount) {
		final var pactMapper = objectMapper(executionContext);
		return preloadedInteraction -> {
			// Setup runs before the try, so a failing setUp escapes uncounted and without
			// teardown; the returned map feeds the generators.
			final var providerStateContext = setUpParameterizedProviderState(preloadedInteraction, executionContext);
			try {
				// Without generators the values read with the pact stay, with their object references
				// resolved to replaying proxies.
				final InteractionToBeVerified interaction = preloadedInteraction.generators.isEmpty() ? preloadedInteraction
						: preloadedInteraction.applyGenerators(providerStateContext, pactMapper, executionContext.inputStrategy);

				// getMethod resolves public methods only, including inherited ones, matched by the
				// recorded parameter types.
				final var method = interaction.instance.getClass().getMethod(interaction.methodName,
						interaction.parameterTypes);
				method.setAccessible(true);

				final var returnValue = method.invoke(interaction.instance, interaction.arguments);
				// If no transformation applies, the raw value is compared only when no
				// transformations are configured; otherwise null is compared.
				final var transformedReturnValue = Transformation
						.transformReturnValue(returnValue, recordingTransformations)
						.orElse(recordingTransformations.isEmpty() ? returnValue : null);
				// A mismatch surfaces as an AssertionError (ComparisonFailure included), caught
				// below and reported with its message.
				executionContext.configuration.matchingStrategyConfig.toMatchingStrategy()
						.accept(new ImmutablePair<>(executionContext, interaction), transformedReturnValue);
				return new ImmutablePair<>(true, null);
			} catch (final AssertionError f) {
				failureCount.incrementAndGet();
				return new ImmutablePair<>(false, f.getMessage());
			} catch (final InvocationTargetException e) {
				failureCount.incrementAndGet();
				return new ImmutablePair<>(false, format("The interaction %s raised an unexpected exception:\n%s",
						preloadedInteraction.description, StackTraces.getStackTrace(e.getCause())));
			} catch (final Throwable t) {
				failureCount.incrementAndGet();
				return new ImmutablePair<>(false, format("The interaction %s raised an unexpected exception:\n%s",
						preloadedInteraction.description, StackTraces.getStackTrace(t)));
			} finally {
				// Runs on every path, including the returns above, so state set up for one
				// interaction is cleared before the next.
				tearDownParameterizedProviderState(preloadedInteraction, executionContext);
			}
		};
	}

	private static Map<String, Object> setUpParameterizedProviderState(final InteractionToBeVerified interaction,
			final ExecutionContext executionContext) {
		// Only parameterized states are set up here; any other state yields an empty map, leaving
		// the generators without state values.
		if (interaction.providerState != null && interaction.providerState instanceof ParameterizedProviderState) {
			return ((ParameterizedProviderState) interaction.providerState).setUp(interaction.instance,
					executionContext.configuration);
		}
		return Map.of();
	}

	private static void tearDownParameterizedProviderState(final InteractionToBeVerified interaction,
			final ExecutionContext executionContext) {
		// Mirrors the setup check, so only states that were set up are torn down.
		if (interaction.providerState != null && interaction.providerState instanceof ParameterizedProviderState) {
			interaction.providerState.tearDown(interaction.instance, executionContext.configuration);
		}
	}

}
