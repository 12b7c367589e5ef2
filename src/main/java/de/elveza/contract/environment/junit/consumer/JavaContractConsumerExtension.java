/*
 * JUnit Jupiter extension that sets up pact recording for a consumer test class and persists the
 * recorded interactions after all of its tests have run. beforeAll checks that the test class has
 * a ConsumerContext constructor, builds an ExecutionContext from the supplied configuration, and
 * puts it, together with a new ConsumerContext that shares it, into the extension store. Parameter
 * resolution then injects that ConsumerContext into test-class constructors, and a test method
 * that declares one is rejected. afterAll groups the executions by pact path and passes them to
 * the persister, optionally through the configuration's persistence interceptor. Every later step
 * reads from the store, so beforeAll must run first.
 */
package de.elveza.contract.environment.junit.consumer;

import de.elveza.contract.config.Configuration;
import de.elveza.contract.environment.direct.consumer.Persistence;
import de.elveza.contract.environment.junit.ConfigurationDiscovery;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingContainerExecution;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.BeforeTestExecutionCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;

public class JavaContractConsumerExtension implements BeforeAllCallback, ParameterResolver, BeforeTestExecutionCallback,
		AfterAllCallback {

	/**
	 * Relative path used when the configuration supplies no path function, so it resolves against
	 * the working directory.
	 */
	private static final Path DEFAULT_PATH = Path.of("src", "test", "java");
	/**
	 * A static namespace and fixed keys let subclasses read and write the same entries through the
	 * protected static accessors.
	 */
	private static final ExtensionContext.Namespace NAMESPACE = ExtensionContext.Namespace
			.create(JavaContractConsumerExtension.class.getPackageName());
	private static final String EXECUTION_CONTEXT_KEY = "executionContext";
	private static final String CONSUMER_CONTEXT_KEY = "consumerContext";
	private final Supplier<Configuration> configurationSupplier;
	private final Consumer<ExtensionContext> persister;

	public JavaContractConsumerExtension() {
		// Discovery is deferred: the classpath is scanned only when beforeAll calls the supplier,
		// once for each test class.
		this(ConfigurationDiscovery.findConfiguration(JavaContractConsumerConfiguration.class));
	}

	public JavaContractConsumerExtension(Configuration config) {
		this(() -> config);
	}

	/**
	 * Constructor for extensions that are based on this one.
	 */
	protected JavaContractConsumerExtension(Supplier<Configuration> configurationSupplier) {
		// Default persister: it calls Persistence.saveJavaPact once for each path, with the
		// executions grouped under that path.
		this(configurationSupplier,
				context -> getExecutionsForAllTests(context).forEach((path, executions) -> Persistence.saveJavaPact(path,
						executions, getExecutionContext(context))));
	}

	/**
	 * Constructor for extensions that are based on this one.
	 */
	protected JavaContractConsumerExtension(Supplier<Configuration> configurationSupplier,
			BiConsumer<Map<Path, List<RecordingContainerExecution<?>>>, ExecutionContext> persister) {
		// Adapts a two-argument persister. The grouped executions and the ExecutionContext are
		// looked up from the store only when persisting runs.
		this(configurationSupplier,
				context -> persister.accept(getExecutionsForAllTests(context), getExecutionContext(context)));
	}

	/**
	 * Constructor for extensions that are based on this one.
	 */
	protected JavaContractConsumerExtension(Supplier<Configuration> configurationSupplier,
			Consumer<ExtensionContext> persister) {
		this.configurationSupplier = configurationSupplier;
		this.persister = persister;
	}

	@Override
	public void beforeAll(ExtensionContext context) {
		verifyConsumerContextInjected(context);
		// Any failure from the supplier, such as several annotated configuration classes, is
		// thrown here and fails the whole test class.
		final ExecutionContext executionContext = ExecutionContext.of(configurationSupplier.get());
		setExecutionContext(executionContext, context);
		// The ConsumerContext gets the same ExecutionContext instance that is stored above, so
		// recording and persisting use one configuration.
		setConsumerContext(new ConsumerContext(executionContext), context);
	}

	@Override
	public void beforeTestExecution(ExtensionContext context) {
		rejectPactMethodWithConsumerContextParameter(context);
	}

	@Override
	public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext)
			throws ParameterResolutionException {
		final Parameter parameter = parameterContext.getParameter();
		final Class<?> type = parameter.getType();
		if (!type.equals(ConsumerContext.class)) {
			return false;
		}
		// A ConsumerContext on a method parameter is not supported here; beforeTestExecution
		// reports that case with its own message.
		return parameter.getDeclaringExecutable() instanceof Constructor;
	}

	@Override
	public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext)
			throws ParameterResolutionException {
		// Each constructor call within the class gets the same stored instance. If test instances
		// are created per method, their recordings accumulate in one ConsumerContext until
		// afterAll.
		return getConsumerContext(extensionContext);
	}

	@Override
	public void afterAll(ExtensionContext context) {
		persistPacts(context);
	}

	private void persistPacts(ExtensionContext context) {
		final Runnable persist = () -> persister.accept(context);
		// With an interceptor, the interceptor receives the persist Runnable and controls whether
		// and when it runs; without one, persist runs immediately.
		getExecutionContext(context).configuration.persistenceInterceptor.ifPresentOrElse(
				interceptor -> interceptor.accept(persist), persist);
	}

	/**
	 * Ensure that instances of the test class can be instantiated in a way that
	 * makes the {@link ConsumerContext} available.
	 */
	private void verifyConsumerContextInjected(ExtensionContext context) {
		final Class<?> testClass = context.getRequiredTestClass();
		try {
			// Matches a constructor of any visibility whose only parameter is a ConsumerContext. A
			// constructor that takes extra parameters does not satisfy this check.
			testClass.getDeclaredConstructor(ConsumerContext.class);
		} catch (NoSuchMethodException exception) {
			throw new IllegalStateException(testClass.getName()
					+ " has no constructor with a ConsumerContext parameter. Such a parameter is required to make the ConsumerContext available in the tests.",
					exception);
		}
	}

	/**
	 * The {@link ConsumerContext} should not be supplied to test methods but injected
	 * into the constructor. We thus disallow a test method parameter.
	 */
	private void rejectPactMethodWithConsumerContextParameter(ExtensionContext context) {
		final Method testMethod = context.getRequiredTestMethod();
		if (List.of(testMethod.getParameterTypes()).contains(ConsumerContext.class)) {
			throw new IllegalStateException("Test method " + testMethod.getName()
					+ " declares a ConsumerContext parameter. The ConsumerContext should, however, be injected into the constructor.");
		}
	}

	protected static void setExecutionContext(ExecutionContext executionContext, ExtensionContext context) {
		context.getStore(NAMESPACE).put(EXECUTION_CONTEXT_KEY, executionContext);
	}

	protected static ExecutionContext getExecutionContext(ExtensionContext context) {
		// Store.get returns null when nothing was stored, for example if beforeAll did not run for
		// this context.
		return context.getStore(NAMESPACE).get(EXECUTION_CONTEXT_KEY, ExecutionContext.class);
	}

	protected static void setConsumerContext(ConsumerContext consumerContext, ExtensionContext context) {
		context.getStore(NAMESPACE).put(CONSUMER_CONTEXT_KEY, consumerContext);
	}

	protected static ConsumerContext getConsumerContext(ExtensionContext context) {
		return context.getStore(NAMESPACE).get(CONSUMER_CONTEXT_KEY, ConsumerContext.class);
	}

	/**
	 * Gather the executions recorded for all tests in the current test class,
	 * grouped by the path in which their pacts are persisted.
	 */
	protected static Map<Path, List<RecordingContainerExecution<?>>> getExecutionsForAllTests(
			ExtensionContext context) {
		// Example: executions A and B mapping to path P and C to path Q give {P=[A, B], Q=[C]};
		// lists keep registration order, but HashMap iteration order over paths is unspecified.
		final HashMap<Path, List<RecordingContainerExecution<?>>> executionsByPath = new HashMap<>();
		final ExecutionContext executionContext = getExecutionContext(context);
		getConsumerContext(context).getExecutions()
				.stream().forEach(execution -> executionsByPath.merge(getPathFor(execution, executionContext),
						new ArrayList<>(List.of(execution)), (existing, addition) -> {
							existing.addAll(addition);
							return existing;
						}));
		return executionsByPath;
	}

	protected static Path getPathFor(RecordingContainerExecution<?> execution, ExecutionContext executionContext) {
		final Object providerInstance = execution.originalProviderInstance.get();
		final Configuration configuration = executionContext.configuration;
		return getPathFor(providerInstance, configuration);
	}

	protected static Path getPathFor(Object providerInstance, Configuration configuration) {
		// If the function returns null, Optional.map yields empty, so DEFAULT_PATH is used as
		// well.
		return configuration.pathForPactsOfProviders
				.map(pathFunction -> pathFunction.apply(providerInstance))
				.orElse(DEFAULT_PATH);
	}

}
