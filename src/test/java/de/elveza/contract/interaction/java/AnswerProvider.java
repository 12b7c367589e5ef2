package de.elveza.contract.interaction.java;

import java.util.function.IntSupplier;

/**
 * A provider for the Java-source pacts: the generated test source imports it, so it is public and
 * top-level.
 */
public class AnswerProvider {

    private final IntSupplier source;

    public AnswerProvider(final IntSupplier source) {
        this.source = source;
    }

    public int answer() {
        return source.getAsInt();
    }
}
