/*
 * Immutable description of one generator: which part of the exchange it applies to, the data type
 * of the value and the expression to look up. Equality compares part and dataType by reference and
 * expression with Objects.equals, and the hash uses the same three fields.
 */
package de.elveza.contract.pact.generator;

import java.util.Objects;

/**
 * Generates a value by looking its expression up in the context that the provider state's set-up
 * returns.
 */
public final class ProviderStateContextLookup implements Generator {

    public final Generator.Part part;
    public final DataType dataType;
    public final String expression;

    /**
     * Used only through reflection.
     */
    @SuppressWarnings("unused")
    private ProviderStateContextLookup() {
        // Delegates with nulls, so an instance created by reflection starts with all three fields
        // null.
        this(null, null, null);
    }

    public ProviderStateContextLookup(final Generator.Part part, final DataType dataType, final String expression) {
        this.part = part;
        this.dataType = dataType;
        this.expression = expression;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof ProviderStateContextLookup)) {
            return false;
        }
        final ProviderStateContextLookup other = (ProviderStateContextLookup) obj;
        // Reference comparison suits Part, which is an enum, and is applied in the same way to
        // dataType.
        return part == other.part && dataType == other.dataType && Objects.equals(expression, other.expression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(part, dataType, expression);
    }

    @Override
    public String toString() {
        return "ProviderStateContextLookup [part=" + part + ", dataType=" + dataType + ", expression=" + expression
                + "]";
    }
}
