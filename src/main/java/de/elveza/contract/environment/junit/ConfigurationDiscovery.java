/*
 * Finds the one class on the directory part of the classpath that carries a given annotation,
 * checks that it implements Supplier<Configuration>, builds it through its public no-argument
 * constructor and returns the Configuration it supplies. If no class matches, the shared default
 * configuration is used. findConfiguration wraps the whole scan in a Supplier, so nothing is read
 * from the classpath until get() is called. The scan runs in this order: split the classpath, keep
 * only directory roots, find annotated classes with JUnit's ReflectionUtils, drop duplicates,
 * verify each class, then require that at most one is left.
 */
package de.elveza.contract.environment.junit;

import de.elveza.contract.config.Configuration;
import de.elveza.contract.config.IOConfig;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.platform.commons.util.AnnotationUtils;
import org.junit.platform.commons.util.ClassFilter;
import org.junit.platform.commons.util.ReflectionUtils;

public class ConfigurationDiscovery {

	/**
	 * Built once and handed to every caller that finds no annotated class, so all of those callers
	 * share this one instance.
	 */
	static final Configuration DEFAULT_CONFIGURATION = new Configuration(new IOConfig());

	public static Supplier<Configuration> findConfiguration(Class<? extends Annotation> annotationType) {
		// Each call to get() scans the classpath again and builds a new configuration; the result
		// is not cached.
		return () -> {
			final List<Class<?>> classes = findConfigurationClassesInClasspath(annotationType);
			return getConfiguration(classes, annotationType);
		};
	}

	@SuppressWarnings("unchecked")
	static Configuration getConfiguration(List<Class<?>> configurationClasses,
			Class<? extends Annotation> annotationType) {
		if (configurationClasses.isEmpty()) {
			return DEFAULT_CONFIGURATION;
		}
		// Every match is listed, one per line, so that all conflicting classes can be found from
		// the one error.
		if (configurationClasses.size() > 1) {
			final String typeNames = configurationClasses.stream() //
					.map(clazz -> clazz.getName() + "\n") //
					.collect(Collectors.joining());
			throw new IllegalArgumentException("Cannot create configuration: Multiple classes with @"
					+ annotationType.getSimpleName() + " annotation found on classpath:\n" + typeNames);
		}
		// The unchecked cast relies on verifyConfigurationClass having already accepted this class
		// in the stream of findConfigurationClassesInClasspath.
		final Class<Supplier<Configuration>> clazz = (Class<Supplier<Configuration>>) configurationClasses.get(0);
		try {
			// getConstructor only finds a public no-argument constructor. A missing constructor, a
			// failing constructor and an exception from get() all surface here, wrapped with the
			// class name.
			return clazz.getConstructor().newInstance().get();
		} catch (final Exception e) {
			throw new IllegalArgumentException("Failed to obtain configuration from " + clazz.getName(), e);
		}
	}

	static List<Class<?>> findConfigurationClassesInClasspath(Class<? extends Annotation> annotationType) {
		final String classpath = System.getProperty("java.class.path");
		return findConfigurationClassesInClasspath(classpath, annotationType);
	}

	static List<Class<?>> findConfigurationClassesInClasspath(String classpath,
			Class<? extends Annotation> annotationType) {
		// Only directory roots are scanned. For example, "target/classes:lib/x.jar" on a ':'
		// separator yields just target/classes. Verification runs before getConfiguration counts
		// the matches, so a wrongly typed class fails even when there are several.
		return Stream.of(classpath.split(File.pathSeparator))
				.filter(path -> !path.endsWith(".jar"))
				.filter(path -> !path.endsWith(".cp"))
				.map(path -> Path.of(path).toUri())
				.flatMap(findConfigurationClassesInURI(annotationType))
				.distinct()
				.map(verifyConfigurationClass(annotationType))
				.collect(Collectors.toList());
	}

	static Function<URI, Stream<Class<?>>> findConfigurationClassesInURI(Class<? extends Annotation> annotationType) {
		return uri -> ReflectionUtils.findAllClassesInClasspathRoot(uri, classFilter(annotationType)).stream();
	}

	private static ClassFilter classFilter(Class<? extends Annotation> annotationType) {
		return ClassFilter.of(clazz -> AnnotationUtils.findAnnotation(clazz, annotationType, false).isPresent());
	}

	static UnaryOperator<Class<?>> verifyConfigurationClass(Class<? extends Annotation> annotationType) {
		return clazz -> {
			// Only interfaces declared directly on the class are checked. A Supplier inherited
			// from a superclass or a sub-interface, or a raw Supplier (not a ParameterizedType),
			// ends in the exception below.
			final Type[] implementeds = clazz.getGenericInterfaces();
			for (Type implemented : implementeds) {
				final boolean isSupplierInterface = (implemented instanceof ParameterizedType
						&& ((ParameterizedType) implemented).getRawType().equals(Supplier.class));
				if (isSupplierInterface) {
					final ParameterizedType parameterizedType = (ParameterizedType) implemented;
					final Type typeArgument = parameterizedType.getActualTypeArguments()[0];
					// The type argument must be exactly Configuration; a subclass or a wildcard
					// such as "? extends Configuration" is rejected.
					if (typeArgument.equals(Configuration.class)) {
						return clazz;
					}
				}
			}
			throw new IllegalStateException("Type " + clazz.getName() + " has a @" + annotationType.getSimpleName()
					+ " annotation but does not implement the required " + Supplier.class.getName() + "<"
					+ Configuration.class.getName() + "> interface.");
		};
	}

}
