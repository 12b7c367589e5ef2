/*
 * Reads a wrapper JSON object whose fields must appear in the order pactId, upstreamReferences,
 * then the pact-like object under a configurable field name, and builds the wrapper through a
 * supplied constructor function. While the wrapped pact is read, its id is registered as loading
 * in an internal execution context together with the provider instance, and it is marked loaded
 * afterwards. Upstream references are appended to a caller-supplied list before the pact is read,
 * so reference deserializers holding that list can resolve indices against it. Subclasses may
 * override loadUpstreamReferences to load them.
 */
package de.elveza.contract.pact.reference;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import de.elveza.contract.Interaction;
import de.elveza.contract.PactLike;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.internal.InternalExecutionContext;
import de.elveza.contract.io.Deserializing;
import de.elveza.contract.pact.PactId;

import java.io.IOException;
import java.util.List;
import java.util.function.BiFunction;

/**
 * PT and WT are raw so that class literals, which cannot carry type arguments, can be passed as
 * wrappedType and typeToRead.
 */
public abstract class PactLikeWithUpstreamReferencesDeserializer<T, I extends Interaction<T>, P extends PactLike<T, I>, PT extends PactLike, W extends PactLikeWithUpstreamReferences<T, I, P>, WT extends PactLikeWithUpstreamReferences>
        extends StdDeserializer<W> {

    private static final long serialVersionUID = 1L;

    /**
     * Built once; the explicit element type is needed because erasure hides it from a plain
     * List.class lookup.
     */
    private static final CollectionType upstreamReferencesType = TypeFactory.defaultInstance()
        .constructCollectionType(List.class, PactReference.class);

    private final Class<WT> typeToRead;

    private final String wrapperFieldName;

    /**
     * The type of the wrapped pact-like object.
     */
    private final Class<PT> wrappedType;

    private final List<PactReference> upstreamPactReferences;
    /**
     * Turns the read references and pact into the concrete wrapper type W.
     */
    private final BiFunction<List<PactReference>, P, W> constructor;
    private final ExecutionContext executionContext;
    /**
     * Handed to the execution context as the participant for this pact while it loads.
     */
    private final T providerInstance;

    public PactLikeWithUpstreamReferencesDeserializer(final Class<WT> typeToRead,
            final String wrapperFieldName, final Class<PT> wrappedType,
            final List<PactReference> upstreamPactReferences,
            final BiFunction<List<PactReference>, P, W> constructor,
            final ExecutionContext executionContext, final T providerInstance) {
        super(typeToRead);
        this.typeToRead = typeToRead;
        this.wrapperFieldName = wrapperFieldName;
        this.wrappedType = wrappedType;
        this.upstreamPactReferences = upstreamPactReferences;
        this.constructor = constructor;
        this.executionContext = executionContext;
        this.providerInstance = providerInstance;
    }

    @Override
    public W deserialize(final JsonParser parser, final DeserializationContext context)
            throws IOException, JsonProcessingException {
        // Jackson may enter positioned on START_OBJECT or already on the first FIELD_NAME; both
        // paths continue from the pactId field name.
        if (parser.currentToken() == JsonToken.START_OBJECT) {
            parser.nextToken(); // Skip START_OBJECT
        }

        requireProperty("pactId", parser, context);
        final PactId pactId = readPactId(parser, context);
        // Registered before the nested reads, so lookups of this pact id during them find the
        // loading participant.
        startLoading(pactId, executionContext);

        requireProperty("upstreamReferences", parser, context);
        final List<PactReference> upstreamReferences = readAndLoadUpstreamReferences(parser, context);
        // Appended before readPact so that indices in the pact body resolve against these
        // references.
        upstreamPactReferences.addAll(upstreamReferences);

        requireProperty(wrapperFieldName, parser, context);
        final P pactLike = readPact(parser, context);

        // A declared pactId naming a different provider/consumer pair than the pact's own
        // reference throws IllegalStateException.
        verifyPactId(pactId, pactLike);
        finishLoading(pactId, executionContext);

        return constructor.apply(upstreamReferences, pactLike);
    }

    protected void requireProperty(final String propertyName, final JsonParser parser,
            final DeserializationContext context) throws IOException, JsonMappingException {
        Deserializing.requireProperty(propertyName, this, typeToRead, parser, context);
    }

    protected PactId readPactId(final JsonParser parser, final DeserializationContext context)
            throws IOException {
        // Moves from the field name onto the value, which readValue expects as its current token.
        parser.nextToken();
        final PactId pactId = context.readValue(parser, PactId.class);
        parser.nextToken(); // Skip END_OBJECT or FIELD_NAME
        return pactId;
    }

    protected List<PactReference> readAndLoadUpstreamReferences(final JsonParser parser,
            final DeserializationContext context) throws IOException {
        parser.nextToken();
        final List<PactReference> upstreamReferences = context.readValue(parser,
                upstreamReferencesType);
        parser.nextToken(); // Skip END_ARRAY
        loadUpstreamReferences(upstreamReferences);
        return upstreamReferences;
    }

    /**
     * Loads the given upstream references, if possible. Note: Doesn't do anything
     * in the base class.
     *
     * @param upstreamReferences The upstream references to load.
     */
    protected void loadUpstreamReferences(List<PactReference> upstreamReferences) {
    }

    protected P readPact(final JsonParser parser, final DeserializationContext context)
            throws IOException {
        parser.nextToken();
        // Unchecked because wrappedType is the raw PT, not P.
        @SuppressWarnings("unchecked")
        final P pact = (P) context.readValue(parser, wrappedType);
        parser.nextToken(); // Skip END_OBJECT or FIELD_NAME
        return pact;
    }

    protected void verifyPactId(final PactId pactId, final P pactLike) {
        if (!pactId.equals(pactLike.toPactReference().toPactId())) {
            throw new IllegalStateException("pactId: " + pactId + " does not match provider.id: "
                    + pactLike.provider.id + " and consumer.id: " + pactLike.consumer.id);
        }
    }

    /**
     * Only the internal context tracks loading; any other context skips this step and the matching
     * finishLoading.
     */
    private void startLoading(final PactId pactId, final ExecutionContext executionContext) {
        if (executionContext instanceof InternalExecutionContext) {
            ((InternalExecutionContext) executionContext).load(pactId, providerInstance);
        }
    }

    private void finishLoading(final PactId pactId, final ExecutionContext executionContext) {
        if (executionContext instanceof InternalExecutionContext) {
            ((InternalExecutionContext) executionContext).loaded(pactId);
        }
    }

}
