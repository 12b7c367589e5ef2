/*
 * Jackson deserializer that reads a wrapper object with three properties in a fixed order:
 * "pactId", "upstreamReferences", then a subclass-chosen field holding the pact-like value. The
 * reads are done by consuming parser tokens one after another. Reading is bracketed by load and
 * loaded notifications to an internal execution context. Every upstream reference read is appended
 * to a list supplied by the caller, which collects references across calls. Subclasses fix the
 * concrete types and may hook in loading of upstream references.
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

public abstract class UpstreamReferencesAndPactLikeDeserializer<T, I extends Interaction<T>, P extends PactLike<T, I>, PT extends PactLike, W extends UpstreamReferencesAndPactLike<T, I, P>, WT extends UpstreamReferencesAndPactLike>
		extends StdDeserializer<W> {

	private static final long serialVersionUID = 1L;
	/**
	 * Built once and reused so each call reads the upstream list as List<PactReference> rather
	 * than untyped maps.
	 */
	private static final CollectionType upstreamReferencesType = TypeFactory.defaultInstance()
			.constructCollectionType(List.class, PactReference.class);
	private final Class<WT> typeToRead;
	private final String wrapperFieldName;
	private final Class<PT> wrappedType;
	private final List<PactReference> upstreamPactReferences;
	/**
	 * Receives the parsed upstream list and pact-like value, in that order, and builds the result.
	 */
	private final BiFunction<List<PactReference>, P, W> constructor;
	private final ExecutionContext executionContext;
	private final T providerInstance;

	public UpstreamReferencesAndPactLikeDeserializer(final Class<WT> typeToRead, final String wrapperFieldName,
			final Class<PT> wrappedType, final List<PactReference> upstreamPactReferences,
			final BiFunction<List<PactReference>, P, W> constructor, final ExecutionContext executionContext,
			final T providerInstance) {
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
	public W deserialize(final JsonParser parser, final DeserializationContext context) throws IOException, JsonProcessingException {

		// Allows entry either on the object's opening brace or already on its first field name;
		// after this the parser must sit on a field name.
		if (parser.currentToken() == JsonToken.START_OBJECT) {
			parser.nextToken();
		}
		requireProperty("pactId", parser, context);
		final PactId pactId = readPactId(parser, context);

		// The pact is marked as loading before its upstream references are read and loaded. If a
		// later step throws, finishLoading is not reached.
		startLoading(pactId, executionContext);

		requireProperty("upstreamReferences", parser, context);
		final List<PactReference> upstreamReferences = readAndLoadUpstreamReferences(parser, context);
		// Mutates the caller-owned list, so references from several deserialized documents
		// accumulate in it.
		upstreamPactReferences.addAll(upstreamReferences);

		requireProperty(wrapperFieldName, parser, context);
		final P pactLike = readPact(parser, context);
		// Rejects a document whose declared pactId differs from the id derived from the embedded
		// pact-like value.
		verifyPactId(pactId, pactLike);

		finishLoading(pactId, executionContext);

		return constructor.apply(upstreamReferences, pactLike);
	}

	protected void requireProperty(final String propertyName, final JsonParser parser, final DeserializationContext context)
			throws IOException, JsonMappingException {
		Deserializing.requireProperty(propertyName, this, typeToRead, parser, context);
	}

	protected PactId readPactId(final JsonParser parser, final DeserializationContext context) throws IOException {
		// Moves from the field name to its value; the nextToken after the read leaves the parser
		// on the following field name, ready for the next requireProperty.
		parser.nextToken();
		final PactId pactId = context.readValue(parser, PactId.class);
		parser.nextToken();
		return pactId;
	}

	protected List<PactReference> readAndLoadUpstreamReferences(final JsonParser parser,
			final DeserializationContext context) throws IOException {
		parser.nextToken();
		final List<PactReference> upstreamReferences = context.readValue(parser, upstreamReferencesType);
		parser.nextToken();

		loadUpstreamReferences(upstreamReferences);
		return upstreamReferences;
	}

	/**
	 * No-op hook; subclasses override it to act on upstream references right after they are
	 * parsed.
	 */
	protected void loadUpstreamReferences(final List<PactReference> upstreamReferences) {}

	protected P readPact(final JsonParser parser, final DeserializationContext context) throws IOException {

		parser.nextToken();

		// The unchecked cast relies on wrappedType matching P, which the subclass constructor ties
		// together.
		final P pact = (P) context.readValue(parser, wrappedType);
		parser.nextToken();
		return pact;
	}

	protected void verifyPactId(final PactId pactId, final P pactLike) {
		// For example, a pactId built from provider "a" and consumer "b" against a pact whose
		// provider id is "c" throws, and the message names both ids.
		if (!pactId.equals(pactLike.toPactReference().toPactId())) {
			throw new IllegalStateException(
					"pactId: " + pactId + " does not match provider.id: " + pactLike.provider.id + " and consumer.id: "
							+ pactLike.consumer.id);
		}
	}

	/**
	 * Only an InternalExecutionContext is notified; other contexts are read through without load
	 * tracking.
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
