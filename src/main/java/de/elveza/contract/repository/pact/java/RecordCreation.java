/*
 * Turns an object into Java source that rebuilds it through a constructor taking every property
 * value, such as new Person(name, age). canCreate accepts records outright. It accepts other
 * non-collection classes only when some public constructor's parameter types equal, in order, the
 * getter return types that Accessors reports. createInfo reserves a variable name, builds one
 * argument per property through Accessors, and joins them into the constructor call. It then
 * registers the declaration, with the value's imports and every argument's imports, in the
 * context.
 */
package de.elveza.contract.repository.pact.java;

import java.beans.IntrospectionException;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class RecordCreation implements JavaSourceGenerator {

    @Override
    public boolean canCreate(final Object value) {
        if (value == null) {
            return false;
        }
        // Collections are rejected before any constructor analysis, even when one of their
        // constructors lines up with their properties.
        if (value instanceof Collection) {
            return false;
        }
        // Records are accepted without comparing their constructors against their properties.
        if (value.getClass().isRecord()) {
            return true;
        }
        // getConstructors lists only public constructors, and allMatch over an empty array is
        // true. So a class with no public constructor is rejected here, as is one whose public
        // constructors all take no arguments.
        if (hasOnlyNoArgsConstructor(value)) {
            return false;
        }
        return hasAllArgsConstructor(value);
    }

    protected boolean hasOnlyNoArgsConstructor(final Object value) {
        return Arrays.stream(value.getClass().getConstructors())
                .allMatch(constructor -> constructor.getParameterCount() == 0);
    }

    protected boolean hasAllArgsConstructor(final Object value) {
        try {
            final var type = value.getClass();
            // Types are compared as lists of type names in property order, because the arguments
            // are written in that order. For example, properties String name and int age give
            // ["java.lang.String", "int"], which a (String, int) constructor matches.
            final List<String> propertyTypes = Accessors.properties(type, false)
                    .stream()
                    .map(info -> info.readMethod.getReturnType().getName())
                    .collect(Collectors.toList());
            // The two lists must agree in count, order and names. Properties (String, int) do not
            // match a constructor (int, String).
            return Arrays.stream(type.getConstructors())
                    .anyMatch(allArgs(propertyTypes));
        } catch (final IntrospectionException e) {
            // The checked IntrospectionException is rethrown unchecked, so canCreate can end in an
            // exception instead of returning false.
            throw new IllegalArgumentException("Analaysis failure", e);
        }
    }

    protected Predicate<Constructor<?>> allArgs(
            final List<String> propertyTypes) {
        return constructor -> {
            // Class.getName keeps primitives and wrappers apart, so an int property never matches
            // an Integer parameter.
            final var parameterTypes = Arrays.stream(constructor.getParameters())
                    .map(param -> param.getType().getName())
                    .collect(Collectors.toList());
            return parameterTypes.equals(propertyTypes);
        };
    }

    @Override
    public String describe() {
        return "Records and data classes";
    }

    @Override
    public ValueInfo createInfo(final String name, final Object value,
            final boolean useValuesFromProviderState,
            final GenerationContext context) {
        final var importsForValue = importsForValue(value, context);
        // The name is reserved before the arguments are generated, so any variables the arguments
        // create are named after it. This variable is added to context.variables only at the end,
        // after those.
        final var variableName = context.names.uniqueName(name);
        final Pair<List<String>, String> importsAndStatement = importsAndStatement(
                value, variableName, useValuesFromProviderState, context);
        final var allImports = Stream.concat(importsForValue.stream(),
                importsAndStatement.getLeft().stream())
                .collect(Collectors.toList());
        final var declaration = importsAndStatement.getRight();
        final var info = new VariableInfo(allImports, List.of(declaration),
                variableName);
        context.variables.add(info);
        return info;
    }

    protected Pair<List<String>, String> importsAndStatement(
            final Object value, final String variableName,
            final boolean useValuesFromProviderState,
            final GenerationContext context) {
        final var type = typeForValue(value);
        final var importsAndArguments = importsAndArguments(value,
                useValuesFromProviderState, context);
        final var imports = importsAndArguments.getLeft();
        final var argumentList = importsAndArguments.getRight();
        // Only the simple class name is written. For example, argument expressions a and b give
        // new Person(a, b).
        final var initializer = "new " + type.getSimpleName() + "("
                + argumentList + ")";
        final var declaration = declarationStatement(variableName, initializer);
        return new ImmutablePair<>(imports, declaration);
    }

    protected Pair<List<String>, String> importsAndArguments(
            final Object value, final boolean useValuesFromProviderState,
            final GenerationContext context) {
        try {
            final var type = typeForValue(value);
            // Arguments follow the order of Accessors.properties, the same order
            // hasAllArgsConstructor matched against constructor parameters.
            final var properties = Accessors.properties(type, false);
            final List<Pair<List<String>, String>> importsAndArguments = Accessors.importsAndPropertyInitializers(
                    value, properties,
                    importsAndArgument(value, useValuesFromProviderState,
                            context));
            // Imports from every argument are flattened into one list, and the argument
            // expressions are joined with commas.
            final List<String> imports = importsAndArguments.stream()
                    .flatMap(both -> both.getLeft().stream())
                    .collect(Collectors.toList());
            final String arguments = importsAndArguments.stream()
                    .map(Pair::getRight)
                    .collect(Collectors.joining(", "));
            return new ImmutablePair<>(imports, arguments);
        } catch (final IntrospectionException e) {
            // The message embeds the value's toString output.
            throw new IllegalArgumentException(
                    "Failed to introspect bean " + value, e);
        }
    }

    protected Function<PropertyInfo, Pair<List<String>, String>> importsAndArgument(
            final Object value, final boolean useValuesFromProviderState,
            final GenerationContext context) {
        // Each property yields its own imports and the expression that becomes one constructor
        // argument.
        return property -> {
            final ValueInfo valueInfo = Accessors.getJavaSourceForValue(property,
                    value, useValuesFromProviderState, context);
            return new ImmutablePair<>(valueInfo.importStatements, valueInfo.usingExpression);
        };
    }

}
