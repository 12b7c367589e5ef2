/*
 * Writes a provider instance to JSON not by its fields but as a one-field object that refers to
 * the instance's pact, with the pact id looked up in the shared ExecutionContext.
 */
package de.elveza.contract.io;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import de.elveza.contract.execution.ExecutionContext;

import java.io.IOException;

public class PactReferenceSerializer extends JsonSerializer<Object> {

    public static final String PACT_FIELD_NAME = "@pact";

    private final ExecutionContext context;

    public PactReferenceSerializer(ExecutionContext context) {
        this.context = context;
    }

    @Override
    public void serialize(final Object providerInstance,
            final JsonGenerator gen, final SerializerProvider serializers)
            throws IOException {

        gen.writeStartObject();

        // Produces output shaped like {"@pact": id}, where the id is whatever the context maps
        // this exact instance to.
        final String pactId = context.getPactIdForParticipant(providerInstance);
        gen.writeStringField(PACT_FIELD_NAME, pactId);

        gen.writeEndObject();
    }
}
