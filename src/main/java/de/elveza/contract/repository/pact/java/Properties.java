/*
 * Finds a class's readable properties by reflection. A field counts only when a public getter
 * named by the given AccessorNaming exists and, if requireSetter is set, a public setter as well.
 * The lookup recurses up the superclass chain and through implemented interfaces before taking the
 * type's own fields, so ancestor properties come first. Fields whose accessors are not found are
 * dropped rather than reported.
 */
package de.elveza.contract.repository.pact.java;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface Properties {

    /**
     * Get information on properties of the given type in the order in which
     * the properties are declared as fields and all properties of super classes
     * first (including interfaces implemented by those super classes or the
     * current class).
     *
     * @param type          the type for which properties shall be retrieved, may
     *                      not be {@code null}
     * @param requireSetter whether properties must have a setter to be considered
     * @param naming        naming of getter and setter methods
     * @return information on all properties in order of declaration
     */
    public static List<PropertyInfo> properties(final Class<?> type,
            final boolean requireSetter, final AccessorNaming naming) {
        return propertiesStream(type, requireSetter, naming)
                .collect(Collectors.toList());
    }

    public static Stream<PropertyInfo> propertiesStream(final Class<?> type,
            final boolean requireSetter, final AccessorNaming naming) {
        final var inheritedProperties = inheritedProperties(type, requireSetter,
                naming);
        // getDeclaredFields covers private and static fields of this exact type, none inherited.
        // Which of them become properties is decided only by the accessor lookup.
        final var properties = Arrays.stream(type.getDeclaredFields())
                .map(createPropertyOrNull(type, requireSetter, naming))
                .filter(Objects::nonNull);
        return Stream.concat(inheritedProperties, properties);
    }

    private static Stream<PropertyInfo> inheritedProperties(final Class<?> type,
            final boolean requireSetter, final AccessorNaming naming) {
        // getSuperclass is null for Object and for interfaces, which ends the upward recursion.
        // Interfaces are still followed through getInterfaces, so superinterfaces are visited too.
        final var superclass = type.getSuperclass();
        final var interfaces = type.getInterfaces();
        return Stream.concat(
                superclass != null
                        ? propertiesStream(superclass, requireSetter, naming)
                        : Stream.empty(),
                propertiesStream(interfaces, requireSetter, naming));
    }

    private static Stream<PropertyInfo> propertiesStream(final Class<?>[] types,
            final boolean requireSetter, final AccessorNaming naming) {
        return Arrays.stream(types).flatMap(
                type -> propertiesStream(type, requireSetter, naming));
    }

    /**
     * Returning null instead of throwing lets the caller drop accessor-less fields with
     * Objects::nonNull. The setter is looked up even when not required, so PropertyInfo holds it
     * when present and null otherwise.
     */
    private static Function<Field, PropertyInfo> createPropertyOrNull(
            final Class<?> type, final boolean requireSetter,
            final AccessorNaming naming) {
        return field -> {
            final String fieldName = field.getName();
            final Method fluentGetter = fluentGetter(fieldName, type, naming);
            final Method fluentSetter = fluentSetter(field, type, naming);
            if (fluentGetter == null
                    || (requireSetter && fluentSetter == null)) {
                return null;
            }
            return new PropertyInfo(fieldName, fluentGetter, fluentSetter);
        };
    }

    /**
     * getMethod sees only public methods, inherited ones included. The result comes from the
     * highest ancestor that also has the getter, with the superclass checked before interfaces: if
     * B extends A and both expose getName, A's Method is returned. The lookup on the type itself
     * must succeed first; otherwise NoSuchMethodException yields null without consulting
     * ancestors.
     */
    private static Method fluentGetter(final String fieldName,
            final Class<?> type, final AccessorNaming naming) {
        try {
            final String getterName = naming.getterName(fieldName);
            final var accessor = type.getMethod(getterName);
            final var superAccessor = type.getSuperclass() == null ? null
                    : fluentGetter(fieldName, type.getSuperclass(), naming);
            if (superAccessor != null) {
                return superAccessor;
            }
            final Optional<Method> interfaceAccessor = Arrays.stream(type.getInterfaces())
                    .map(interfaceType -> fluentGetter(fieldName, interfaceType,
                            naming))
                    .filter(Objects::nonNull).findFirst();
            if (!interfaceAccessor.isPresent()) {
                return accessor;
            } else {
                return interfaceAccessor.get();
            }
        } catch (final NoSuchMethodException e) {
            return null;
        } catch (final SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The parameter type must equal the field's declared type exactly. An int field age needs a
     * public setAge(int); setAge(Integer) is not found and gives null.
     */
    private static Method fluentSetter(final Field field, final Class<?> type,
            final AccessorNaming naming) {
        try {
            final String setterName = naming.setterName(field.getName());
            return type.getMethod(setterName, field.getType());
        } catch (final NoSuchMethodException e) {
            return null;
        } catch (final SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

}
