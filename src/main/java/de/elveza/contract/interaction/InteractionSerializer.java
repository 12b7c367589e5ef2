/*
 * Writes an Interaction as one JSON object through Jackson: the class, method name, parameter
 * types, arguments, return value, throwable and, for an InteractionReenactment, its result.
 * Arguments and the return value are routed through serializePotentialMockOrProxy instead of
 * default serialization. Any Mockito mock or JDK dynamic proxy found there is written as a small
 * object holding only the pact id that the shared ExecutionContext gives for that participant. The
 * context must therefore already know every mock or proxy that can appear in a serialized
 * interaction.
 */
package de.elveza.contract.interaction;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import de.elveza.contract.Interaction;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.reenactment.InteractionReenactment;

import java.io.IOException;
import java.lang.reflect.Proxy;

import org.mockito.Mockito;

public class InteractionSerializer extends JsonSerializer<Interaction> {

    public static final String UPSTREAM_PACT_FIELD_NAME = "@upstream-pact";

    public final ExecutionContext context;

    public InteractionSerializer(ExecutionContext context) {
        this.context = context;
    }

    @Override
    public void serialize(final Interaction interaction, final JsonGenerator gen,
            final SerializerProvider serializers) throws IOException {
        // The interaction is passed as the generator's current value, so Jackson can associate the
        // open object with it.
        gen.writeStartObject(interaction);

        serializers.defaultSerializeField("clazz", interaction.clazz, gen);
        serializers.defaultSerializeField("methodName", interaction.methodName, gen);
        serializers.defaultSerializeField("parameterTypes", interaction.parameterTypes, gen);
        // Arguments and return value take custom paths because they may hold mocks or proxies that
        // must not be serialized by value.
        serializeArguments(interaction.arguments, gen, serializers);
        serializeReturnValue(interaction.returnValue, gen, serializers);
        serializers.defaultSerializeField("throwable", interaction.throwable, gen);

        // Only reenactments carry a result, so plain interactions get no "result" field at all
        // rather than a null one.
        if (interaction instanceof InteractionReenactment) {
            final InteractionReenactment<?> reenactment = (InteractionReenactment<?>) interaction;
            serializers.defaultSerializeField("result", reenactment.result, gen);
        }

        gen.writeEndObject();
    }

    protected void serializeArguments(final Object[] arguments, final JsonGenerator gen,
            final SerializerProvider serializers) throws IOException {
        // A null array is written as "arguments": null, which keeps it distinct from an empty
        // array written as "arguments": [].
        if (arguments == null) {
            gen.writeFieldName("arguments");
            serializers.defaultSerializeNull(gen);
        } else {
            gen.writeArrayFieldStart("arguments");
            for (final Object argument : arguments) {
                serializePotentialMockOrProxy(argument, gen, serializers);
            }
            gen.writeEndArray();
        }
    }

    protected void serializeReturnValue(final Object returnValue, final JsonGenerator gen,
            final SerializerProvider serializers) throws IOException {
        gen.writeFieldName("returnValue");
        serializePotentialMockOrProxy(returnValue, gen, serializers);
    }

    /**
     * Mocks and proxies are written as a reference to the pact of the upstream
     * participant instead of being serialized themselves.
     */
    protected void serializePotentialMockOrProxy(final Object object, final JsonGenerator gen,
            final SerializerProvider serializers) throws IOException {
        // The null check comes first because isMockOrProxy calls getClass on its argument; null
        // takes the default path and is written as JSON null.
        if (object != null && isMockOrProxy(object)) {
            gen.writeStartObject();
            String pactId = context.getPactIdForParticipant(object);
            gen.writeStringField(UPSTREAM_PACT_FIELD_NAME, pactId);
            gen.writeEndObject();
        } else {
            serializers.defaultSerializeValue(object, gen);
        }
    }

    protected boolean isMockOrProxy(final Object object) {
        // Proxy.isProxyClass only recognises classes generated by java.lang.reflect.Proxy, so
        // other proxy mechanisms fall through to default serialization.
        return Mockito.mockingDetails(object).isMock() || Proxy.isProxyClass(object.getClass());
    }

}
