package de.elveza.contract.provider.factory;

import de.elveza.contract.Provider;
import de.elveza.contract.provider.StaticMethodCategory;
import de.elveza.contract.provider.proxy.Proxying;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Construct provider instances based on a {@link Provider} definition. This
 * optional construction capability allows the client to avoid having to
 * construct provider instances itself. It can rely on this capability instead.
 * 
 * Providers can only be constructed this way if no construction arguments are
 * required.
 */
public interface ProviderConstruction {
	
	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Provider provider) {
		final T result;
		// Only the categories "object" and "static method" can be constructed; any other category
		// fails.
		switch(provider.category) {
			case "object": result = (T) getObjectInstance(provider); break;
			// Every interface method of the proxy, whatever its name, forwards its arguments to
			// the one static method looked up from the provider id, so the interface should
			// declare a single method matching that signature.
			case "static method": result = getStaticMethodInstance(provider); break;
			default: throw new IllegalArgumentException("Unexpected category: " + provider.category);
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T getObjectInstance(final Provider provider) {
		final T result;
		try {
			final Class<?> typeToInstantiate = Class.forName(provider.type);
			// The instance is allocated without calling any constructor, so field initialisers and
			// constructor logic never run.
			result = (T) Proxying.allocateInstance(typeToInstantiate);
		} catch (final Exception e) {
			throw new InstantiationException("Failed to instantiate provider " + provider
					+ ". Please make sure that the provider type is accessible and can be instantiated (no constructor required).",
					e);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static <T> T getStaticMethodInstance(Provider provider) {
		try {
			// State cannot be carried by a stateless static-method proxy, so a provider with state
			// is rejected.
			if(provider.state != null) {
				throw new InstantiationException("Failed to instantiate provider " + provider
						+ ": " + ProviderConstruction.class.getSimpleName() + " cannot create static method "
						+ "providers with state. You need to remove the state.");
			}
			final Class<T> interfaceType = (Class<T>) Class.forName(provider.type);
			final Method staticMethod = StaticMethodCategory.getMethod(provider.id);
			final ClassLoader classLoader = ProviderConstruction.class.getClassLoader();
			return (T) Proxy.newProxyInstance(classLoader, new Class<?>[] { interfaceType },
					(proxy, proxyMethod, args) -> staticMethod.invoke(null, args));
		} catch (InstantiationException e) {
			// Rethrown unchanged so the state check keeps its specific message instead of being
			// wrapped a second time by the generic handler below.
			throw e;
		} catch (Exception e) {
			throw new InstantiationException("Failed to instantiate provider " + provider, e);
		}
	}
}
