/*
 * Holds every setting that drives recording and verification, such as recording transformations,
 * type translations, redefinition predicates, provider construction, provider-state callbacks,
 * interceptors, matching and serialization. No method changes a field after construction: each
 * with* method builds a new Configuration with one setting replaced, and each add* method appends
 * to the current list and passes the result through the matching with* method. The query methods
 * then read these lists. shouldRedefineDuringCapture and isExcludedFromRedefinition test
 * predicates, and translateProxyType and translateTypeForRecording chain the translations in list
 * order. translateForRecording uses the recording translations to convert argument arrays and
 * collections into other concrete types.
 */
package de.elveza.contract.config;

import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.io.ObjectMapping;
import de.elveza.contract.provider.Embedding;
import de.elveza.contract.provider.Wrapping;
import de.elveza.contract.provider.construction.ProviderConstruction;
import de.elveza.contract.provider.state.ParameterizedProviderState;
import de.elveza.contract.transformation.ReturnValueTransformation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.assertj.core.api.recursive.comparison.RecursiveComparisonConfiguration;

public class Configuration {

    /**
     * These JDK classes are not public, so they are matched by name and replaced with the List
     * interface. For example, List.of("a").getClass() is ImmutableCollections$List12, which
     * becomes List.class.
     */
    public static final List<UnaryOperator<Class<?>>> DEFAULT_PROVIDER_TYPE_TRANSLATIONS = List.of(
        inputType -> inputType.getName().equals("java.util.ImmutableCollections$List12") ? List.class : inputType,
        inputType -> inputType.getName().equals("java.util.Collections$SingletonList") ? List.class : inputType
    );

    public final IOConfig ioConfig;
    public final List<ReturnValueTransformation> recordingTransformations;
    /**
     * A type counts as matched when any of these predicates accepts it; an empty list matches
     * nothing.
     */
    private final List<Predicate<Class<?>>> providerTypesToRedefineDuringCapture;
    private final List<Predicate<Class<?>>> typesExcludedFromRedefinition;
    /**
     * Always ends with DEFAULT_PROVIDER_TYPE_TRANSLATIONS, because the constructor appends them to
     * whatever list it receives.
     */
    private final List<UnaryOperator<Class<?>>> proxyTypeTranslations;
    private final List<UnaryOperator<Class<?>>> recordingTypeTranslations;
    public final Supplier<String> interactionDescriptionContributor;
    public final IOStrategyConfig ioStrategyConfig;
    public final Function<Class, Object> providerFactory;
    /**
     * Empty by default; withProviderStateCallbacks always sets both this and the tear-down
     * callback together.
     */
    public final Optional<BiFunction<Object, ParameterizedProviderState, Map<String, Object>>> providerStateSetUpCallback;
    public final Optional<BiConsumer<Object, ParameterizedProviderState>> providerStateTearDownCallback;
    public final Optional<Consumer<Runnable>> testInterceptor;
    public final MatchingStrategyConfig matchingStrategyConfig;
    public final PactIoSerializationConfig pactIoSerializationConfig;
    public final RecursiveComparisonConfiguration recursiveComparisonConfiguration;
    public final Optional<Consumer<Runnable>> persistenceInterceptor;
    public final Optional<Function<Object, Path>> pathForPactsOfProviders;

    /**
     * Defaults: no recording transformations, nothing redefined during capture, only
     * java.lang.Object excluded from redefinition, no extra type translations, an empty
     * description contributor, JSON I/O built from an object mapper for this ioConfig, pact JSON
     * serialization, and every optional hook absent.
     */
    public Configuration(final IOConfig ioConfig) {
        // Defaults
        this(ioConfig, List.of(), List.of(),
                List.of(type -> type.getName().equals(Object.class.getName())),
                List.of(),
                List.of(),
                () -> "",
                new JsonIOConfig(ObjectMapping.objectMapper(ioConfig)),
                ProviderConstruction::allocateInstanceInternal,
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                MatchingStrategyConfig.PACT_IO_MATCHERS,
                PactIoSerializationConfig.pactJson(),
                new RecursiveComparisonConfiguration(),
                Optional.empty(),
                Optional.empty());
    }

    /**
     * Stores every argument as given, so the caller's lists are shared rather than copied. The one
     * exception is proxyTypeTranslations, which is rebuilt with the defaults appended.
     */
    public Configuration(
            final IOConfig ioConfig,
            final List<ReturnValueTransformation> recordingTransformations,
            final List<Predicate<Class<?>>> providerTypesToRedefineDuringCapture,
            final List<Predicate<Class<?>>> typesExcludedFromRedefinition,
            final List<UnaryOperator<Class<?>>> proxyTypeTranslations,
            final List<UnaryOperator<Class<?>>> recordingTypeTranslations,
            final Supplier<String> interactionDescriptionContributor,
            final IOStrategyConfig ioStrategyConfig,
            final Function<Class, Object> providerFactory,
            final Optional<BiFunction<Object, ParameterizedProviderState, Map<String, Object>>> providerStateSetUpCallback,
            final Optional<BiConsumer<Object, ParameterizedProviderState>> providerStateTearDownCallback,
            final Optional<Consumer<Runnable>> testInterceptor,
            final MatchingStrategyConfig matchingStrategyConfig,
            final PactIoSerializationConfig pactIoSerializationConfig,
            final RecursiveComparisonConfiguration recursiveComparisonConfiguration,
            final  Optional<Consumer<Runnable>> persistenceInterceptor,
            final Optional<Function<Object, Path>> pathForPactsOfProviders) {
        this.ioConfig = ioConfig;
        this.recordingTransformations = recordingTransformations;
        this.providerTypesToRedefineDuringCapture = providerTypesToRedefineDuringCapture;
        this.typesExcludedFromRedefinition = typesExcludedFromRedefinition;
        // The caller's translations come first, so they see the raw type before the defaults map
        // the JDK list classes to List.class.
        this.proxyTypeTranslations = concat(proxyTypeTranslations, DEFAULT_PROVIDER_TYPE_TRANSLATIONS);
        this.recordingTypeTranslations = recordingTypeTranslations;
        this.interactionDescriptionContributor = interactionDescriptionContributor;
        this.ioStrategyConfig = ioStrategyConfig;
        this.providerFactory = providerFactory;
        this.providerStateSetUpCallback = providerStateSetUpCallback;
        this.providerStateTearDownCallback = providerStateTearDownCallback;
        this.testInterceptor = testInterceptor;
        this.matchingStrategyConfig = matchingStrategyConfig;
        this.pactIoSerializationConfig = pactIoSerializationConfig;
        this.recursiveComparisonConfiguration = recursiveComparisonConfiguration;
        this.persistenceInterceptor = persistenceInterceptor;
        this.pathForPactsOfProviders = pathForPactsOfProviders;
    }

    /**
     * Each call builds a fresh IOConfig, so customizers added to one result do not reach another.
     */
    public static Configuration empty() {
        return new Configuration(new IOConfig());
    }
    
    /**
     * Returns a new mutable ArrayList holding list1's elements and then list2's, and leaves both
     * inputs untouched. ArrayList.addAll throws a NullPointerException if either list is null.
     */
    private static <T> List<T> concat(final List<T> list1, final List<T> list2) {
        final var all = new ArrayList<T>();
        all.addAll(list1);
        all.addAll(list2);
        return all;
    }

    /**
     * List.of rejects null, so passing a null transformation throws a NullPointerException here.
     */
    public Configuration addRecordingTransformation(final ReturnValueTransformation recordingTransformation) {
        return addRecordingTransformations(List.of(recordingTransformation));
    }

    /**
     * New transformations run after the existing ones, because concat keeps this list's elements
     * first.
     */
    public Configuration addRecordingTransformations(final List<ReturnValueTransformation> recordingTransformations) {
        return withRecordingTransformations(concat(this.recordingTransformations, recordingTransformations));
    }

    /**
     * Replaces the whole list rather than appending; use addRecordingTransformations to keep the
     * current entries.
     */
    public Configuration withRecordingTransformations(final List<ReturnValueTransformation> recordingTransformations) {
        return new Configuration(ioConfig, recordingTransformations, providerTypesToRedefineDuringCapture,
                typesExcludedFromRedefinition, proxyTypeTranslations, recordingTypeTranslations,
                interactionDescriptionContributor, ioStrategyConfig, providerFactory, providerStateSetUpCallback,
                providerStateTearDownCallback, testInterceptor, matchingStrategyConfig,
                pactIoSerializationConfig, recursiveComparisonConfiguration,
                persistenceInterceptor, pathForPactsOfProviders);
    }

    public Configuration addProviderTypeToRedefineDuringCapture(final Predicate<Class<?>> providerTypeToRedefineDuringCapture) {
        return addProviderTypesToRedefineDuringCapture(List.of(providerTypeToRedefineDuringCapture));
    }

    /**
     * Appends to the current predicates. Because matching uses any-match, adding a predicate can
     * only widen the set of redefined types.
     */
    public Configuration addProviderTypesToRedefineDuringCapture(final List<Predicate<Class<?>>> providerTypesToRedefineDuringCapture) {
        return withProviderTypesToRedefineDuringCapture(concat(this.providerTypesToRedefineDuringCapture, providerTypesToRedefineDuringCapture));
    }

    public Configuration withProviderTypesToRedefineDuringCapture(final List<Predicate<Class<?>>> providerTypesToRedefineDuringCapture) {
        return new Configuration(ioConfig, recordingTransformations, providerTypesToRedefineDuringCapture,
                typesExcludedFromRedefinition, proxyTypeTranslations, recordingTypeTranslations,
                interactionDescriptionContributor, ioStrategyConfig, providerFactory, providerStateSetUpCallback,
                providerStateTearDownCallback, testInterceptor, matchingStrategyConfig,
                pactIoSerializationConfig, recursiveComparisonConfiguration,
                persistenceInterceptor, pathForPactsOfProviders);
    }

    /**
     * No add variant exists for this list, so callers who want to keep the default Object
     * exclusion must include it in the list they pass.
     */
    public Configuration withTypesExcludedFromRedefinition(final List<Predicate<Class<?>>> typesExcludedFromRedefinition) {
        return new Configuration(ioConfig, recordingTransformations, providerTypesToRedefineDuringCapture,
                typesExcludedFromRedefinition, proxyTypeTranslations, recordingTypeTranslations,
                interactionDescriptionContributor, ioStrategyConfig, providerFactory, providerStateSetUpCallback,
                providerStateTearDownCallback, testInterceptor, matchingStrategyConfig,
                pactIoSerializationConfig, recursiveComparisonConfiguration,
                persistenceInterceptor, pathForPactsOfProviders);
    }

    public Configuration addProxyTypeTranslation(final UnaryOperator<Class<?>> proxyTypeTranslation) {
        return addProxyTypeTranslations(List.of(proxyTypeTranslation));
    }

    /**
     * this.proxyTypeTranslations already ends with the defaults, so the new translations go after
     * them, and the constructor appends the defaults once more. Running the defaults twice gives
     * the same type, since List.class matches neither name.
     */
    public Configuration addProxyTypeTranslations(final List<UnaryOperator<Class<?>>> proxyTypeTranslations) {
        return withProxyTypeTranslations(concat(this.proxyTypeTranslations, proxyTypeTranslations));
    }

    /**
     * The constructor appends the defaults to this list as well, so they are kept even when the
     * caller replaces the list.
     */
    public Configuration withProxyTypeTranslations(final List<UnaryOperator<Class<?>>> proxyTypeTranslations) {
        return new Configuration(ioConfig, recordingTransformations, providerTypesToRedefineDuringCapture,
                typesExcludedFromRedefinition, proxyTypeTranslations, recordingTypeTranslations,
                interactionDescriptionContributor, ioStrategyConfig, providerFactory, providerStateSetUpCallback,
                providerStateTearDownCallback, testInterceptor, matchingStrategyConfig,
                pactIoSerializationConfig, recursiveComparisonConfiguration,
                persistenceInterceptor, pathForPactsOfProviders);
    }

    public Configuration addRecordingTypeTranslation(final UnaryOperator<Class<?>> recordingTypeTranslation) {
        return addRecordingTypeTranslations(List.of(recordingTypeTranslation));
    }

    /**
     * Recording translations have no built-in defaults, so the list holds only what callers add,
     * in the order they add it.
     */
    public Configuration addRecordingTypeTranslations(final List<UnaryOperator<Class<?>>> recordingTypeTranslations) {
        return withRecordingTypeTranslations(concat(this.recordingTypeTranslations, recordingTypeTranslations));
    }

    public Configuration withRecordingTypeTranslations(final List<UnaryOperator<Class<?>>> recordingTypeTranslations) {
        return new Configuration(ioConfig, recordingTransformations, providerTypesToRedefineDuringCapture,
                typesExcludedFromRedefinition, proxyTypeTranslations, recordingTypeTranslations,
                interactionDescriptionContributor, ioStrategyConfig, providerFactory, providerStateSetUpCallback,
                providerStateTearDownCallback, testInterceptor, matchingStrategyConfig,
                pactIoSerializationConfig, recursiveComparisonConfiguration,
                persistenceInterceptor, pathForPactsOfProviders);
    }

    public Configuration withInteractionDescriptionContributor(final Supplier<String> interactionDescriptionContributor) {
        return new Configuration(ioConfig, recordingTransformations, providerTypesToRedefineDuringCapture,
                typesExcludedFromRedefinition, proxyTypeTranslations, recordingTypeTranslations,
                interactionDescriptionContributor, ioStrategyConfig, providerFactory,
                providerStateSetUpCallback, providerStateTearDownCallback, testInterceptor,
                matchingStrategyConfig, pactIoSerializationConfig, recursiveComparisonConfiguration,
                persistenceInterceptor, pathForPactsOfProviders);
    }

    public Configuration withIOStrategy(final IOStrategyConfig ioStrategyConfig) {
        return new Configuration(ioConfig, recordingTransformations, providerTypesToRedefineDuringCapture,
                typesExcludedFromRedefinition, proxyTypeTranslations, recordingTypeTranslations,
                interactionDescriptionContributor, ioStrategyConfig, providerFactory, providerStateSetUpCallback,
                providerStateTearDownCallback, testInterceptor, matchingStrategyConfig,
                pactIoSerializationConfig, recursiveComparisonConfiguration,
                persistenceInterceptor, pathForPactsOfProviders);
    }

    public Configuration withProviderFactory(final Function<Class, Object> providerFactory) {
        return new Configuration(ioConfig, recordingTransformations, providerTypesToRedefineDuringCapture,
                typesExcludedFromRedefinition, proxyTypeTranslations, recordingTypeTranslations,
                interactionDescriptionContributor, ioStrategyConfig, providerFactory, providerStateSetUpCallback,
                providerStateTearDownCallback, testInterceptor, matchingStrategyConfig,
                pactIoSerializationConfig, recursiveComparisonConfiguration,
                persistenceInterceptor, pathForPactsOfProviders);
    }

    /**
     * Optional.of throws a NullPointerException if either callback is null, so both must be
     * supplied together.
     */
    public Configuration withProviderStateCallbacks(final BiFunction<Object, ParameterizedProviderState, Map<String, Object>> providerStateSetUpCallback,
            final BiConsumer<Object, ParameterizedProviderState> providerStateTearDownCallback) {
        return new Configuration(ioConfig, recordingTransformations, providerTypesToRedefineDuringCapture,
                typesExcludedFromRedefinition, proxyTypeTranslations, recordingTypeTranslations,
                interactionDescriptionContributor, ioStrategyConfig, providerFactory,
                Optional.of(providerStateSetUpCallback), Optional.of(providerStateTearDownCallback),
                testInterceptor, matchingStrategyConfig, pactIoSerializationConfig, recursiveComparisonConfiguration,
                persistenceInterceptor, pathForPactsOfProviders);
    }

    /**
     * Wraps the interceptor with Optional.of, so a null argument throws, and an absent interceptor
     * can only come from the constructor.
     */
    public Configuration withTestInterceptor(final Consumer<Runnable> testInterceptor) {
        return new Configuration(ioConfig, recordingTransformations, providerTypesToRedefineDuringCapture,
                typesExcludedFromRedefinition, proxyTypeTranslations, recordingTypeTranslations,
                interactionDescriptionContributor, ioStrategyConfig, providerFactory,
                providerStateSetUpCallback, providerStateTearDownCallback, Optional.of(testInterceptor),
                matchingStrategyConfig, pactIoSerializationConfig, recursiveComparisonConfiguration,
                persistenceInterceptor, pathForPactsOfProviders);
    }

    public Configuration withMatchingStrategy(final MatchingStrategyConfig matchingStrategyConfig) {
        return new Configuration(ioConfig, recordingTransformations, providerTypesToRedefineDuringCapture,
                typesExcludedFromRedefinition, proxyTypeTranslations, recordingTypeTranslations,
                interactionDescriptionContributor, ioStrategyConfig, providerFactory,
                providerStateSetUpCallback, providerStateTearDownCallback, testInterceptor,
                matchingStrategyConfig, pactIoSerializationConfig, recursiveComparisonConfiguration,
                persistenceInterceptor, pathForPactsOfProviders);
    }

    public Configuration withPactIoSerialization(final PactIoSerializationConfig pactIoSerializationConfig) {
        return new Configuration(ioConfig, recordingTransformations, providerTypesToRedefineDuringCapture,
                typesExcludedFromRedefinition, proxyTypeTranslations, recordingTypeTranslations,
                interactionDescriptionContributor, ioStrategyConfig, providerFactory,
                providerStateSetUpCallback, providerStateTearDownCallback, testInterceptor,
                matchingStrategyConfig, pactIoSerializationConfig, recursiveComparisonConfiguration,
                persistenceInterceptor, pathForPactsOfProviders);
    }

    public Configuration withRecursiveComparisonConfiguration(final RecursiveComparisonConfiguration recursiveComparisonConfiguration) {
        return new Configuration(ioConfig, recordingTransformations, providerTypesToRedefineDuringCapture,
                typesExcludedFromRedefinition, proxyTypeTranslations, recordingTypeTranslations,
                interactionDescriptionContributor, ioStrategyConfig, providerFactory,
                providerStateSetUpCallback, providerStateTearDownCallback, testInterceptor,
                matchingStrategyConfig, pactIoSerializationConfig, recursiveComparisonConfiguration,
                persistenceInterceptor, pathForPactsOfProviders);
    }

    /**
     * Like withTestInterceptor, a null interceptor throws a NullPointerException from Optional.of.
     */
    public Configuration withPersistenceInterceptor(final Consumer<Runnable> persistenceInterceptor) {
        return new Configuration(ioConfig, recordingTransformations, providerTypesToRedefineDuringCapture,
                typesExcludedFromRedefinition, proxyTypeTranslations, recordingTypeTranslations,
                interactionDescriptionContributor, ioStrategyConfig, providerFactory,
                providerStateSetUpCallback, providerStateTearDownCallback, testInterceptor,
                matchingStrategyConfig, pactIoSerializationConfig, recursiveComparisonConfiguration,
                Optional.of(persistenceInterceptor), pathForPactsOfProviders);
    }

    /**
     * A null function throws a NullPointerException from Optional.of; the default is empty.
     */
    public Configuration withPathForPactsOfProviders(final Function<Object, Path> pathForPactsOfProviders) {
        return new Configuration(ioConfig, recordingTransformations, providerTypesToRedefineDuringCapture,
                typesExcludedFromRedefinition, proxyTypeTranslations, recordingTypeTranslations,
                interactionDescriptionContributor, ioStrategyConfig, providerFactory,
                providerStateSetUpCallback, providerStateTearDownCallback, testInterceptor,
                matchingStrategyConfig, pactIoSerializationConfig, recursiveComparisonConfiguration,
                persistenceInterceptor, Optional.of(pathForPactsOfProviders));
    }

    /**
     * True as soon as any predicate accepts the type; with the default empty list this is always
     * false.
     */
    public boolean shouldRedefineDuringCapture(final Class<?> providerType) {
        return providerTypesToRedefineDuringCapture.stream()
                .filter((predicate) -> predicate.test(providerType))
                .findAny()
                .isPresent();
    }

    /**
     * With the default configuration only java.lang.Object is excluded, compared by name, so a
     * subclass is not excluded by that predicate.
     */
    public boolean isExcludedFromRedefinition(final Class<?> type) {
        return typesExcludedFromRedefinition.stream()
                .filter((predicate) -> predicate.test(type))
                .findAny()
                .isPresent();
    }

    /**
     * Each translation gets the output of the previous one, so order matters. For example,
     * Collections.singletonList(x).getClass() passes the user translations unchanged (if they do
     * not match it), and the second default then turns it into List.class.
     */
    public Class<?> translateProxyType(final Class<?> providerType) {
        var type = providerType;
        for (final var translation : proxyTypeTranslations) {
            type = translation.apply(type);
        }
        return type;
    }

    /**
     * Translates each element on its own and returns a new Class array of the same length; the
     * input array is not changed.
     */
    public Class<?>[] translateTypesForRecording(final Class<?>[] parameterTypes) {
        return Arrays.stream(parameterTypes)
                .map(this::translateTypeForRecording)
                .toArray(Class[]::new);
    }

    /**
     * With no recording translations configured, this returns providerType itself.
     */
    public Class<?> translateTypeForRecording(final Class<?> providerType) {
        var type = providerType;
        for (final var translation : recordingTypeTranslations) {
            type = translation.apply(type);
        }
        return type;
    }

    /**
     * Translates the given values for recording, converting non-primitive arrays
     * and collections according to the recording type translations.
     */
    public Object[] translateForRecording(final Object[] input, final ExecutionContext context) {
        // A null argument array passes through as null instead of failing in Arrays.stream.
        if (input == null) {
            return null;
        }
        // Builds a new array, so the caller's array is not replaced even when no element changes.
        return Arrays.stream(input).map(translateForRecording(context)).toArray(Object[]::new);
    }

    /**
     * Binds the context so the stream in the array overload can map elements with a
     * single-argument function.
     */
    public UnaryOperator<Object> translateForRecording(final ExecutionContext context) {
        return input -> translateForRecording(input, context);
    }

    /**
     * Only arrays and collections may be converted; any other value, including null, is returned
     * unchanged.
     */
    public Object translateForRecording(final Object input, final ExecutionContext context) {
        if (input == null) {
            return null;
        }
        final var inputType = input.getClass();
        if (Embedding.isNonPrimitiveArray(inputType)) {
            // The cast to Object[] is why only non-primitive arrays are sent here; a primitive
            // array cannot be cast and goes to the final branch.
            return translateNonPrimitiveArray((Object[]) input);
        } else if (input instanceof Collection) {
            return translateCollection((Collection) input, context);
        } else {
            // Maps, scalars and other objects are never translated here, whatever the recording
            // translations say.
            return input;
        }
    }

    private Object[] translateNonPrimitiveArray(final Object[] nonPrimitiveArray) {
        // The decision is based on the array's runtime component type, not on the declared
        // parameter type.
        final var componentType = nonPrimitiveArray.getClass().getComponentType();
        final var translatedComponentType = translateTypeForRecording(componentType);
        // Returns the same array instance when the component type does not change, so no copy is
        // made in the common case.
        if (componentType == translatedComponentType) {
            return nonPrimitiveArray;
        } else {
            // Copies the elements into a new array whose component type is the translated one.
            return Arrays.stream(nonPrimitiveArray)
                    .toArray(Wrapping.arrayConstructor(translatedComponentType));
        }
    }

    private Object translateCollection(final Collection input, final ExecutionContext context) {
        // Uses the unwrapped collection to look up its concrete type and as the source when
        // copying.
        final var unwrapped = Wrapping.unwrapIfNecessary(input, context);
        final Class<? extends Collection> type = unwrapped.getClass();
        final var translatedCollectionType = translateTypeForRecording(type);
        // When the type does not change, the original input is returned, not the unwrapped value.
        if (type == translatedCollectionType) {
            return input;
        }
        // Passes the untranslated type only so that an error message can name both types.
        return copyCollection(unwrapped, type, translatedCollectionType);
    }

    /**
     * Protected so that a subclass can copy collections in another way when the translated type
     * lacks a suitable constructor.
     */
    protected Object copyCollection(final Collection input, final Class<?> type,
            final Class<?> translatedCollectionType) {
        try {
            // Requires a public constructor that takes a Collection. For example, translating to
            // ArrayList.class calls new ArrayList<>(unwrapped), while an interface such as
            // List.class has no constructor and fails.
            return translatedCollectionType.getConstructor(Collection.class).newInstance(input);
        } catch (final Exception e) {
            // Reflection failures of every kind, including a missing constructor, are rethrown as
            // one unchecked exception that names both types and keeps the cause.
            throw new IllegalStateException(
                    "Failed to translate collection from type " + type + " to " + translatedCollectionType, e);
        }
    }
}
