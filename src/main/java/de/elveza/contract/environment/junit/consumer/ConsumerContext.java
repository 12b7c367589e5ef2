package de.elveza.contract.environment.junit.consumer;

import de.elveza.contract.environment.direct.consumer.Instantiation;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingContainerExecution;
import de.elveza.contract.execution.ValueFromProviderState;
import de.elveza.contract.interaction.InteractionContext;
import de.elveza.contract.provider.state.ParameterizedProviderState;

import java.util.ArrayList;
import java.util.List;

import javax.lang.model.SourceVersion;

import org.mockito.stubbing.Answer;

/**
 * Passed to the consumer test class's constructor. It keeps one recording execution per pactFor
 * call so the extension can persist them all after the tests of the class.
 */
public class ConsumerContext {

	/**
	 * Only grows, in pactFor call order. Nothing is ever removed.
	 */
	private final List<RecordingContainerExecution<?>> executions = new ArrayList<>();
	private final ExecutionContext context;

	protected ConsumerContext(ExecutionContext context) {
		this.context = context;
	}

	/**
	 * A convenience method identical to
	 * {@link #interaction(String, Answer)} except that you can
	 * override the provider state defined by the
	 * {@link ProviderState}-annotation with an explicit provider
	 * state.
	 */
	public <T> Answer<T> interaction(String description, ParameterizedProviderState providerState, Answer<T> answer) {
		// The explicit state goes onto this thread's interaction context when the mock is invoked,
		// before the delegate runs. It therefore applies to the interaction recorded by this call.
		return invocationOnMock -> {
			InteractionContext.threadContext.get().providerState = providerState;
			return interaction(description, answer).answer(invocationOnMock);
		};
	}

	/**
	 * Returns an {@link Answer} for the stubbing of a method in a
	 * <a href="https://site.mockito.org/">Mockito</a> mock.
	 * <p>
	 * The returned {@link Answer} calls the given {@link Answer} to
	 * obtain the result, however, it also captures the interaction
	 * recorded in the call and sets the given {@code description} on
	 * this interaction. Later, when the interaction has already
	 * finished and {@code @ProviderState}, {@code Before} and
	 * {@code @After} methods already ran, the description and the
	 * interaction are recorded in tests and persisted in {@code .pact}
	 * files.
	 */
	public <T> Answer<T> interaction(String description, Answer<T> answer) {
		return invocationOnMock -> {
			// Checked on each invocation, not when the Answer is built, so a bad description fails
			// the test call that triggers the stub. For example, "getUser" passes, while
			// "get-user" and "class" are rejected.
			rejectInvalidDescription(description);
			// Set before the delegate answer runs, so the description is already on the thread's
			// context while the interaction is recorded.
			InteractionContext.threadContext.get().description = description;
			return answer.answer(invocationOnMock);
		};
	}

	/**
	 * Equivalent to
	 * {@code registerValueFromProviderState(expression, example,
	 * example.getClass())}.
	 */
	public void registerValueFromProviderState(String expression, Object example) {
		// The type is the example's runtime class, so example must not be null.
		registerValueFromProviderState(expression, example, (Class<Object>) example.getClass());
	}

	/**
	 * Registers the {@code expression} used to obtain an {@code example}
	 * for being contained in a body of type {@code T} from a provider
	 * state's instance of a wrapped object. Instead of the {@code
	 * example} the {@code expression} will be inserted into the pact.
	 *
	 * @param <T>        The static type of the value that will have as its dynamic
	 *                   type the same type than the one of the {@code example}, e.g.
	 *                   {@link Object}.
	 * @param <O>        The static type of the {@code example} that at least
	 *                   provides all fields and methods of {@code <T>} and preferrably
	 *                   models the dynamic type of the value that will be obtained.
	 *                   For instance, a {@link Map} will only contain string keys and
	 *                   entries of a type assignable to the static type of
	 *                   {@code example}'s values.
	 * @param expression A Java expression that can be used to obtain
	 *                   {@code example} in the tests for provider state handlers. It
	 *                   is inserted as provided into generated provider test cases and
	 *                   not altered in any way. The exresion must evaluate against the
	 *                   {@link ComponentWrapper} instance provided to the method
	 *                   annotated with {@link ProviderState}.
	 * @param type       A Java type from which {@code T}'s instance will inherit.
	 */
	public <T, O extends T> void registerValueFromProviderState(String expression, O example, Class<T> type) {
		// example's type cannot be checked for Maps as example will be assigned
		// to a Map type. Not sure how to check Lists.
		final ValueFromProviderState value = new ValueFromProviderState(expression, example, type);
		// Only executions created by earlier pactFor calls receive the value. Register after
		// obtaining the proxies it should apply to.
		getExecutions().forEach(execution -> execution.registerValueFromProviderState(value));
	}

	/**
	 * Identical to {@link #pactFor(Object, String)}, but passing an empty
	 * string for {@code consumerName}.
	 * <p>
	 * For more details, see {@link #pactFor(Object, String)}
	 *
	 * @return an augmented instance of the given {@code providerInstance}. The
	 *         static type of the instance is identical to the static type of the
	 *         {@code providerInstance}.
	 */
	public <T> T pactFor(T providerInstance) {
		return pactFor(providerInstance, "");
	}

	/**
	 * Use to obtain an augmented instance of the given
	 * {@code providerInstance} for use in the tests of a consumer. The
	 * returned value should be stored in an instance variable of your
	 * consumer test class with a static type of an interface type
	 * implemented by {@code <T>}'s class.
	 * <p>
	 * The augmented instance adds an implementation of
	 * {@link ContainerExecutionAccess} to the object. This interface provides
	 * a method which allows you to register {@code Expression}s (usually
	 * simple POJOs) with the platform. Furthermore, the augmented instance
	 * forwards method calls on any interface implemented by the given
	 * provider instance to this provider instance while recording each method
	 * call. These recorded interactions are later expanded to full pacts and
	 * persisted in the tests of the consumer when
	 * {@link #interaction(String, Answer)} is used.
	 *
	 * @param <T>          The type of instance to obtain. Must correspond to the run
	 *                     time type of the {@code providerInstance} and to the static
	 *                     type of the {@code providerInstance} in order for the
	 *                     augmented proxy instance to be assignable to a subtype of
	 *                     {@code <T>}.
	 * @param consumerName The name of the consumer in the pact.
	 */
	public <T> T pactFor(T providerInstance, String consumerName) {
		// The provider is named after the runtime class, which may differ from the interface the
		// test uses. The Class overload lets the caller choose the name.
		return pactFor(providerInstance, providerInstance.getClass(), consumerName);
	}

	/**
	 * Like {@link #pactFor(Object, String)}, but naming the provider after the
	 * given {@code providerType} and passing an empty string for
	 * {@code consumerName}.
	 *
	 * @return an augmented instance of the given {@code providerInstance}. The
	 *         static type of the instance is identical to the given
	 *         {@code providerType}.
	 */
	public <T> T pactFor(T providerInstance, Class<?> providerType) {
		return pactFor(providerInstance, providerType, "");
	}

	private <T> T pactFor(T providerInstance, Class<?> providerType, String consumerName) {
		// The simple name of providerType becomes the provider name in the pact.
		final RecordingContainerExecution<T> execution = Instantiation.objectProxy(providerInstance,
				providerType.getSimpleName(), consumerName, context);
		// Each call adds another execution, even for the same provider instance. All of them are
		// persisted together in afterAll.
		executions.add(execution);
		return execution.augmentedProviderInstance;
	}

	private static void rejectInvalidDescription(String description) {
		if (!SourceVersion.isIdentifier(description)) {
			throw new IllegalArgumentException("Must be a Java identifier, but is not: " + description);
		}
		if (SourceVersion.isKeyword(description)) {
			throw new IllegalArgumentException("Java keywords are not allowed: " + description);
		}
	}

	/**
	 * Returns the live list, not a copy, so callers see executions added later.
	 */
	protected List<RecordingContainerExecution<?>> getExecutions() {
		return executions;
	}

}
