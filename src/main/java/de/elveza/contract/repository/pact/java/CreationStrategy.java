/*
 * Produces Java source lines that recreate a runtime value, as import lines plus declaration
 * statements. forValue tries list, set, builder, JavaBean, literal and enum strategies in that
 * order and returns the first whose canCreate accepts the value, so earlier strategies win on
 * overlap.
 */
package de.elveza.contract.repository.pact.java;

import java.util.List;

public interface CreationStrategy {

    boolean canCreate(Object value);

    default List<String> importsForValue(Object value) {
        if (value == null) {
            return List.of();
        }
        if (value.getClass().isPrimitive()) {
            return List.of();
        }
        // Classes in java.lang are imported implicitly, so they yield no import line.
        if (value.getClass().getPackage().getName().equals("java.lang")) {
            return List.of();
        }
        return List.of("import " + value.getClass().getCanonicalName() + ";\n");
    }

    List<String> creationStatements(Object value, String variableName, Names names, List<VariableInfo> variableInfos);

    static CreationStrategy forValue(Object value) {
        final List<CreationStrategy> strategies = List.of(ListOrSetStrategy.ofList(), ListOrSetStrategy.ofSet(),
                new BuilderBasedCreation(), new JavaBeanCreation(), new LiteralUse(), new EnumUse());
        // If no strategy accepts the value, an IllegalArgumentException names it.
        return strategies.stream().filter(strategy -> strategy.canCreate(value)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No creation strategy can create " + value));
    }

    default String declarationStatement(String variableName, String initializer) {
        // For example, variable "id" with initializer "42" gives "final var id = 42;" plus a
        // newline.
        return "final var " + variableName + " = " + initializer + ";\n";
    }
}
