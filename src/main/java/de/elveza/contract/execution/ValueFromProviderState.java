package de.elveza.contract.execution;

/**
 * An example value that the provider state supplies at verification through the expression.
 */
public class ValueFromProviderState {

    public final String expression;
    public final Object example;
    public final Class<?> type;

    public ValueFromProviderState(final String expression, final Object example, final Class<?> type) {
        this.expression = expression;
        this.example = example;
        this.type = type;
    }
}
