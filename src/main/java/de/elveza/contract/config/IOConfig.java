package de.elveza.contract.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

public class IOConfig {

    /**
     * The list is mutable and kept inside the instance, so customizers added after an ObjectMapper
     * is built may not reach that mapper.
     */
    private final List<UnaryOperator<BasicPolymorphicTypeValidator.Builder>> typeValidationCustomizers = new ArrayList<>();

    /**
     * Returns a read-only view that still reflects customizers added later.
     */
    public List<UnaryOperator<BasicPolymorphicTypeValidator.Builder>> getTypeValidationCustomizers() {
        return Collections.unmodifiableList(typeValidationCustomizers);
    }

    /**
     * Adds a customizer for the builder of the polymorphic type validator.
     */
    public void addTypeValidationCustomizer(
            final UnaryOperator<BasicPolymorphicTypeValidator.Builder> customizer) {
        typeValidationCustomizers.add(customizer);
    }

    /**
     * Hook to customize the given {@link ObjectMapper}; does nothing by default.
     */
    public void customizeObjectMapper(final ObjectMapper objectMapper) {
    }
}
