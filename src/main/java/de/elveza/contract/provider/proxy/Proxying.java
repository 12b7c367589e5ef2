/*
 * Builds Byte Buddy subclasses of a provider type whose methods are routed to an
 * InvocationHandler, either to record calls on a real provider instance or to answer calls from
 * recorded invocations. capturingProxy and replayingProxy each build a handler and a refiner that
 * overrides some Object methods, then pass both to proxy, which defines the class and allocates an
 * instance of it through ProviderConstruction. defineClass first translates the provider type
 * through the configuration, builds a class loader over that type, its superclasses and the thread
 * context loader, and then names and loads the class. That loader decides placement: if it is the
 * provider's own loader, the proxy goes into the provider's package through a private lookup;
 * otherwise it goes into this package through a wrapper loader. A load failure that names an
 * invisible super type becomes a ProxyingException telling which type to translate.
 */
package de.elveza.contract.provider.proxy;

import de.elveza.contract.Invocation;
import de.elveza.contract.config.Configuration;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingExecution;
import de.elveza.contract.interaction.InteractionContext;
import de.elveza.contract.object.ObjectId;
import de.elveza.contract.provider.Capture;
import de.elveza.contract.provider.Replay;
import de.elveza.contract.provider.Wrapping;
import de.elveza.contract.provider.construction.ProviderConstruction;
import de.elveza.contract.util.LazyValue;
import de.elveza.contract.util.TypeInfix;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationHandler;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.dynamic.loading.MultipleParentClassLoader;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public interface Proxying {

    /**
     * Matches the whole message of an IllegalStateException caught in loadClass; the superType
     * group holds the kind and name of the unreachable type, e.g. "class a.B", and loadClass
     * quotes it in its error text.
     */
    Pattern INVISIBLE_SUPER_CLASS_PATTERN = Pattern.compile(
            "^Invisible super type (?<superType>(class|enum|interface|record) [^ ]+) for (?<proxyType>(class|enum|interface|record) .+)$");
    /**
     * Source of the numeric suffix that keeps generated proxy class names apart; one instance is
     * shared by every call.
     */
    Random RANDOM = new Random();

    /**
     * Returns a proxy of the proxy type that records the calls on the provider instance, and the
     * Runnable that stops recording.
     */
    static <S, T extends S> Pair<S, Runnable> capturingProxy(final Optional<InteractionContext> interactionContext,
            final LazyValue<? extends RecordingExecution<?, ?>> execution, final Class<S> proxyType,
            final String proxyId, final T providerInstance, final ExecutionContext context) {
        // The Runnable paired with the handler is passed back to the caller unchanged, so the
        // caller can stop recording later.
        final Pair<InvocationHandler, Runnable> invocationHandlerAndStopListener = Capture.captureHandler(
                interactionContext, execution, providerInstance, context.configuration.recordingTransformations,
                Wrapping.wrapper(context));
        // Only toString is overridden, so a capturing proxy prints its id and the wrapped
        // instance, while equals and hashCode still go through the capture handler.
        final S capturingProxy = proxy(proxyType, invocationHandlerAndStopListener.getLeft(), context.configuration,
                b -> b.method(ElementMatchers.named("toString").and(ElementMatchers.takesNoArguments()))
                        .intercept(InvocationHandlerAdapter.of((proxy, method, args) -> "Proxy " + proxyId + ": "
                                + providerInstance)));
        return new ImmutablePair<>(capturingProxy, invocationHandlerAndStopListener.getRight());
    }

    /**
     * Returns a proxy that answers the recorded invocations in order; toString, hashCode and equals
     * are answered by the proxy itself.
     */
    static Object replayingProxy(final Class<?> providerType, final String providerId,
            final Supplier<ObjectId> objectId, final Supplier<List<? extends Invocation>> invocations,
            final Configuration configuration) {
        final InvocationHandler invocationHandler = Replay.replayHandler(objectId, invocations);
        // Object methods are answered here and never reach the replay handler: hashCode comes from
        // providerId and equals is identity, so two proxies with the same id share a hash code but
        // are not equal.
        return proxy(providerType, invocationHandler, configuration,
                b -> b.method(ElementMatchers.named("toString").and(ElementMatchers.takesNoArguments()))
                        .intercept(InvocationHandlerAdapter.of((proxy, method, args) -> "Proxy " + providerId))
                        .method(ElementMatchers.named("hashCode").and(ElementMatchers.takesNoArguments()))
                        .intercept(InvocationHandlerAdapter.of((proxy, method, args) -> providerId.hashCode()))
                        .method(ElementMatchers.named("equals").and(ElementMatchers.takesArguments(1)))
                        .intercept(InvocationHandlerAdapter.of((proxy, method, args) -> proxy == args[0])));
    }

    /**
     * The cast to T is unchecked; the object is only known to be a subclass of the translated
     * provider type, so the caller must choose T to fit it.
     */
    @SuppressWarnings("unchecked")
    static <S, T extends S> T proxy(final Class<S> providerType, final InvocationHandler invocationHandler,
            final Configuration configuration,
            final UnaryOperator<DynamicType.Builder.MethodDefinition.ReceiverTypeDefinition<?>> refiner) {
        final Class<?> proxyType = defineClass(providerType, invocationHandler, refiner, configuration);
        return (T) ProviderConstruction.allocateInstanceInternal(proxyType);
    }

    private static Class<?> defineClass(final Class<?> providerType, final InvocationHandler invocationHandler,
            final UnaryOperator<DynamicType.Builder.MethodDefinition.ReceiverTypeDefinition<?>> refiner,
            final Configuration configuration) {
        // The configuration may replace the provider type with another type to subclass, e.g. a
        // visible superclass or interface of a type the proxy cannot extend; every later step uses
        // the translated type.
        final Class<?> translatedProviderType = configuration.translateProxyType(providerType);
        final ClassLoader classLoader = classLoader(translatedProviderType);
        // @formatter:off
        final DynamicType.Builder.MethodDefinition.ReceiverTypeDefinition<?> baseDefinition =
                new ByteBuddy().subclass(translatedProviderType)
                        .name(name(translatedProviderType, classLoader))
                        .method(ElementMatchers.any())
                        .intercept(InvocationHandlerAdapter.of(invocationHandler));
        // @formatter:on
        final DynamicType.Builder.MethodDefinition.ReceiverTypeDefinition<?> refinedDefinition = refiner
                .apply(baseDefinition);
        return loadClass(translatedProviderType, classLoader, refinedDefinition);
    }

    private static Class<?> loadClass(final Class<?> providerType, final ClassLoader classLoader,
            final DynamicType.Builder.MethodDefinition.ReceiverTypeDefinition<?> refinedDefinition) {
        try {
            // make() generates the class bytes, and load() defines them through the strategy that
            // fits this loader.
            return refinedDefinition.make()
                    .load(classLoader, classLoadingStrategy(providerType, classLoader))
                    .getLoaded();
        } catch (final IllegalStateException e) {
            // Any other IllegalStateException, or one whose message does not fit the pattern, is
            // rethrown unchanged.
            final Matcher matcher = INVISIBLE_SUPER_CLASS_PATTERN.matcher(e.getMessage());
            if (matcher.matches()) {
                final String superType = matcher.group("superType");
                // @formatter:off
                throw new ProxyingException(
                        "Cannot create a proxy for invisible " + superType + ". "
                        + "Add a proxyTypeTranslation to the java-contract configuration "
                        + "that translates " + superType + " to a superclass or implemented interface.", e);
                // @formatter:on
            }
            throw e;
        }
    }

    private static ClassLoader classLoader(final Class<?> providerType) {
        // Parents: the class loader of the provider type, those of its super types and
        // the context class loader of the current thread
        return new MultipleParentClassLoader.Builder()//
                .appendMostSpecific(providerType)//
                .appendMostSpecific(superTypes(providerType))//
                .appendMostSpecific(Thread.currentThread().getContextClassLoader())//
                .build();
    }

    /**
     * E.g. a provider a.b.Service in its own package gives a.b.Service, then the proxy infix, then
     * a random number; the random part makes a clash between repeated proxies of one type in one
     * loader unlikely.
     */
    private static String name(final Class<?> providerType, final ClassLoader classLoader) {
        final String baseName = baseName(providerType, classLoader);
        return baseName + TypeInfix.PROXY.infix + Math.abs(RANDOM.nextInt());
    }

    /**
     * A proxy in the provider's package keeps the full provider name, so it shares that runtime
     * package and its package-private members; otherwise it reuses only the simple name under this
     * package, because it is defined in another loader.
     */
    private static String baseName(final Class<?> providerType, final ClassLoader classLoader) {
        if (declareInProviderPackage(providerType, classLoader)) {
            return providerType.getName();
        } else {
            return Proxying.class.getPackageName() + "." + providerType.getSimpleName();
        }
    }

    /**
     * This choice must agree with baseName: a lookup can only define a class in its lookup class's
     * package, while the wrapper strategy defines the class in a new loader and gives it the
     * provider's protection domain.
     */
    private static ClassLoadingStrategy classLoadingStrategy(final Class<?> providerType,
            final ClassLoader classLoader) {
        if (declareInProviderPackage(providerType, classLoader)) {
            return privateLookup(providerType);
        } else {
            return ClassLoadingStrategy.Default.WRAPPER.with(providerType.getProtectionDomain());
        }
    }

    /**
     * privateLookupIn gives full access to providerType's package only when this module may
     * reflect on it; any failure becomes an IllegalStateException.
     */
    static ClassLoadingStrategy privateLookup(final Class<?> providerType) {
        try {
            final MethodHandles.Lookup lookup = MethodHandles.lookup();
            final MethodHandles.Lookup privateLookup = MethodHandles.privateLookupIn(providerType, lookup);
            return ClassLoadingStrategy.UsingLookup.of(privateLookup);
        } catch (final Exception e) {
            throw new IllegalStateException("Failed to create ClassLoadingStrategy", e);
        }
    }

    /**
     * The loader is built anew in classLoader, so this is true only when the builder returns the
     * provider's own loader itself rather than a new combining loader.
     */
    static boolean declareInProviderPackage(final Class<?> providerType, final ClassLoader classLoader) {
        return classLoader == providerType.getClassLoader();
    }

    /**
     * Walks the superclass chain only, starting with the type itself, e.g. ArrayList gives
     * ArrayList, AbstractList, AbstractCollection, Object; interfaces are not included.
     */
    private static List<Class<?>> superTypes(final Class<?> type) {
        final List<Class<?>> supertypes = new LinkedList<>();
        for (Class<?> currentType = type; currentType != null; currentType = currentType.getSuperclass()) {
            supertypes.add(currentType);
        }
        return supertypes;
    }

}
