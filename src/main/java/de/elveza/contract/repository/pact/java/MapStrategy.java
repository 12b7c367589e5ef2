/*
 * Generates Java source for map values. An empty map becomes the inline expression Map.of(), while
 * a non-empty map becomes a named local variable built with Map.ofEntries and registered in
 * context.variables. Each key and value is rendered through JavaSourceSerialization.valueInfo in
 * sorted key order, so the same map always produces the same source.
 */
package de.elveza.contract.repository.pact.java;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class MapStrategy implements JavaSourceGenerator {

    @Override
    public boolean canCreate(final Object value) {
        return value instanceof Map;
    }

    @Override
    public String describe() {
        return "maps";
    }

    @Override
    public ValueInfo createInfo(final String name, final Object value,
            final boolean useValuesFromProviderState,
            final GenerationContext context) {
        final Map<Object, Object> map = (Map<Object, Object>) value;
        final var importStatements = List.of("import java.util.Map;\n");
        // An empty map needs no variable, so it takes no name from context.names and adds nothing
        // to context.variables.
        if (map.isEmpty()) {
            return new ValueInfo(importStatements, "Map.of()");
        }
        final var infosForElements = infosForEntries(map,
                useValuesFromProviderState, context);
        final var variableName = context.names.uniqueName(name);
        // Collecting here is what runs the lazy stream from infosForEntries. So any variables the
        // keys and values add to the context are created after this map's name is reserved, but
        // before the map's own variable is added at the end.
        final List<String> keysAndValues = infosForElements
                .map(info -> info.usingExpression)
                .collect(Collectors.toList());
        // Map.ofEntries takes any number of entries, where Map.of stops at ten.
        final var mapStatement = "final var " + variableName + " = Map.ofEntries("
                + IntStream.range(0, keysAndValues.size() / 2)
                        .mapToObj(i -> "Map.entry(" + keysAndValues.get(2 * i) + ", " + keysAndValues.get(2 * i + 1) + ")")
                        .collect(Collectors.joining(", "))
                + ");\n";
        final var variableInfo = new VariableInfo(importStatements,
                List.of(mapStatement), variableName);
        context.variables.add(variableInfo);
        return variableInfo;
    }

    protected Stream<ValueInfo> infosForEntries(final Map<Object, Object> map,
            final boolean useValuesFromProviderState,
            final GenerationContext context) {
        // sorted() uses natural ordering, so keys must be mutually Comparable. Mixed key types
        // such as a String and an Integer throw ClassCastException when createInfo collects the
        // stream.
        final Stream<Object> sortedKeys = map.keySet().stream().sorted();
        // Key and value alternate, and createInfo pairs them into Map.entry(k, v).
        return sortedKeys.flatMap(key -> Stream.of(
                JavaSourceSerialization.valueInfo("key", key,
                        useValuesFromProviderState, context),
                JavaSourceSerialization.valueInfo("value", map.get(key),
                        useValuesFromProviderState, context)));
    }

}
