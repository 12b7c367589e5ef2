/*
 * Builds provider instances from a Provider description by branching on its category string.
 * "object" providers are created by reflection, through the type's no-arg constructor when there
 * is no state, or through the constructor and arguments held in an InstantiationState. "static
 * method" providers become a JDK dynamic proxy of the interface named by provider.type, and each
 * call on the proxy is forwarded to the static method found from the provider id. Both paths
 * reject a StringState, and static method providers accept no state at all; other failures are
 * wrapped in an InstantiationException that names the provider.
 */
package de.elveza.contract.provider.factory;

import de.elveza.contract.Provider;
import de.elveza.contract.provider.StaticMethodCategory;
import de.elveza.contract.provider.state.ConstructorInvocation;
import de.elveza.contract.provider.state.InstantiationState;
import de.elveza.contract.provider.state.State;
import de.elveza.contract.provider.state.StringState;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Default provider factory. Instantiates object providers using a default
 * constructor or an {@link InstantiationState}, and static method providers
 * using a proxy that delegates to the static method. Providers with a
 * {@link StringState} are not supported and have to be instantiated by custom
 * provider factories.
 *
 */
public class DefaultProviderFactory<T> implements ProviderFactory<T> {

    @Override
    public T getInstance(final Provider provider) {
        final T instance;
        // Category matching is exact, so any other string ends in IllegalArgumentException rather
        // than InstantiationException, and a null category makes the string switch throw
        // NullPointerException.
        switch (provider.category) {
        case "object":
            instance = getObjectInstance(provider);
            break;
        case "static method":
            instance = getStaticMethodInstance(provider);
            break;
        default:
            throw new IllegalArgumentException("Unexpected category: " + provider.category);
        }
        return instance;
    }

    /**
     * Instantiate a provider without a {@link StaticMethodCategory static
     * method provider}.
     */
    protected T getObjectInstance(final Provider provider) {
        try {
            rejectStringState(provider);

            // A non-null state here must be an InstantiationState, otherwise
            // requireInstantiationState throws IllegalArgumentException, which the generic catch
            // below wraps.
            if (provider.state == null) {
                return getInstanceFromDefaultConstructor(provider);
            } else {
                return getInstanceFromInstantiationState(provider);
            }
        } catch (final InstantiationException e) {
            // Rethrown unchanged so that the specific messages from the reject checks and the
            // constructor lookup are not wrapped a second time.
            throw e;
        } catch (final Exception e) {
            // Covers reflection failures such as ClassNotFoundException or an exception thrown by
            // the constructor itself, adding the provider for context.
            throw new InstantiationException("Failed to instantiate provider " + provider, e);
        }
    }

    /**
     * Instantiate a provider using a {@link StaticMethodCategory static method
     * provider}.
     */
    protected T getStaticMethodInstance(final Provider provider) {
        try {
            rejectStringState(provider);

            // String and instantiation states are rejected first, so the exception below is
            // raised only for some other kind of state.
            rejectInstantiationState(provider);

            if (provider.state != null) {
                throw new InstantiationException("Failed to instantiate provider " + provider + ": " + getClass().getSimpleName() + " cannot create static method providers with " + provider.state.getClass().getSimpleName() + ". You need to remove the state.");
            }

            // Proxy.newProxyInstance accepts only interfaces, so provider.type has to name one;
            // the proxy class is defined in this factory's class loader.
            final Class<T> interfaceType = (Class<T>) Class.forName(provider.type);
            final Method staticMethod = StaticMethodCategory.getMethod(provider.id);
            return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { interfaceType },
                    staticMethodInvocationHandler(staticMethod));
        } catch (final InstantiationException e) {
            throw e;
        } catch (final Exception e) {
            throw new InstantiationException("Failed to instantiate provider " + provider, e);
        }
    }

    protected void rejectStringState(final Provider provider) {
        if (provider.state instanceof StringState) {
            throw new InstantiationException("Failed to instantiate provider " + provider + ": " + getClass().getSimpleName() + " cannot be used with " + StringState.class.getSimpleName() + ". Use a custom provider factory instead.");
        }
    }

    protected void rejectInstantiationState(final Provider provider) {
        if (provider.state instanceof InstantiationState) {
            throw new InstantiationException("Failed to instantiate provider " + provider + ": " + getClass().getSimpleName() + " cannot create static method providers with " + InstantiationState.class.getSimpleName() + ". You need to remove the state.");
        }
    }

    private InvocationHandler staticMethodInvocationHandler(final Method staticMethod) {
        // Every method called on the proxy, toString, equals and hashCode included, invokes this
        // one static method with no receiver and the call's arguments, so each interface method's
        // parameters must fit the static method's.
        return (proxy, method, args) -> staticMethod.invoke(null, args);
    }

    private T getInstanceFromDefaultConstructor(final Provider provider) throws Exception {
        final Class<T> typeToInstantiate = typeToInstantiate(provider);
        try {
            // getDeclaredConstructor also finds non-public no-arg constructors, but newInstance
            // still fails with IllegalAccessException for one not accessible here, which
            // getObjectInstance wraps.
            final Constructor<T> defaultConstructor = typeToInstantiate.getDeclaredConstructor();
            return defaultConstructor.newInstance();
        } catch (final NoSuchMethodException e) {
            // Only a missing no-arg constructor gets this hint towards InstantiationState; other
            // reflection errors propagate to the caller's generic wrapping.
            throw new InstantiationException("Could not instantiate provider " + provider + ". " + typeToInstantiate.getName() + " because it has no default constructor. You might use an " + InstantiationState.class.getSimpleName() + " to denote a constructor to be used.", e);
        }
    }

    /**
     * Determines the type to instantiate for a provider. Defaults to the
     * provider type. Overwrite in sub classes if the concrete type to
     * instantiate differs from the provider type.
     */
    protected Class<T> typeToInstantiate(final Provider provider) throws ClassNotFoundException {
        // Loaded by name on each call; a subclass may return a concrete implementation when
        // provider.type names an interface or abstract class.
        return (Class<T>) Class.forName(provider.type);
    }

    protected T getInstanceFromInstantiationState(final Provider provider) throws Exception {
        final ConstructorInvocation<T> constructorInvocation = requireInstantiationState(provider.state).constructorInvocation;
        // getConstructor finds public constructors only, unlike the default path, and the class
        // comes from the state, so typeToInstantiate is not consulted here.
        final Constructor<T> constructor = constructorInvocation.type.getConstructor(constructorInvocation.parameterTypes);
        return constructor.newInstance(constructorInvocation.arguments);
    }

    protected InstantiationState<T> requireInstantiationState(final State providerState) {
        if (!(providerState instanceof InstantiationState)) {
            throw new IllegalArgumentException(getClass().getName() + " can only be used with " + InstantiationState.class.getName() + " but " + providerState.getClass().getName() + " was provided");
        }
        return (InstantiationState<T>) providerState;
    }

}
