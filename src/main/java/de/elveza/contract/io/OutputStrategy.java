package de.elveza.contract.io;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

/**
 * A capture strategy that also writes return values for matching them at verification.
 */
public interface OutputStrategy extends CaptureStrategy {

    /**
     * By default the return value is written by the pact mapper, with type information.
     */
    default String serializeReturnValue(final Object returnValue, final ObjectMapper pactMapper) {
        try {
            return pactMapper.writerFor(Object.class).writeValueAsString(returnValue);
        } catch (final JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
