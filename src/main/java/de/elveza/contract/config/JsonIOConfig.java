package de.elveza.contract.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.io.InputStrategy;
import de.elveza.contract.io.JsonOutput;
import de.elveza.contract.io.ObjectReferencesInput;
import de.elveza.contract.io.OutputStrategy;

/**
 * Writes payloads as JSON with type information through {@link JsonOutput}.
 */
public class JsonIOConfig implements IOStrategyConfig {

    private final ObjectMapper payloadMapper;

    public JsonIOConfig(final ObjectMapper payloadMapper) {
        this.payloadMapper = payloadMapper;
    }

    /**
     * Every output strategy gets its own copy, because JsonOutput registers its module on the
     * mapper and a mapper takes a module of the same name only once.
     */
    @Override
    public OutputStrategy createOutputStrategy(final ExecutionContext context) {
        return new JsonOutput(payloadMapper.copy(), context);
    }

    @Override
    public InputStrategy createInputStrategy() {
        return new ObjectReferencesInput();
    }
}
