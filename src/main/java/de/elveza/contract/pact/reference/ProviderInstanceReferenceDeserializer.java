/*
 * Wraps another Jackson deserializer and intercepts reference markers: an object whose first field
 * is OBJECT_REFERENCE_FIELD_NAME with an integer index, or SELF_REFERENCE_FIELD_NAME with true.
 * Subclasses turn these into objects through the two abstract hooks. Both entry points go through
 * deserializeOrDelegate, which inspects the current token and then reads a marker, reads a
 * type-tagged array itself, or hands the parser to the wrapped deserializer. resolve is forwarded
 * so the wrapped deserializer is resolved just as it would be without the wrapper.
 */
package de.elveza.contract.pact.reference;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_ARRAY;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NUMBER_INT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_STRING;
import static com.fasterxml.jackson.core.JsonToken.VALUE_TRUE;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public abstract class ProviderInstanceReferenceDeserializer extends StdDeserializer<Object>
		implements ProviderInstanceReferencing, ResolvableDeserializer {

	private static final long serialVersionUID = 1L;

	private final JsonDeserializer<Object> delegatee;

	public ProviderInstanceReferenceDeserializer(final JsonDeserializer<Object> delegatee) {
		super(Object.class);
		this.delegatee = delegatee;
	}

	public JsonDeserializer<?> getDelegatee() {
		return delegatee;
	}

	@Override
	public void resolve(final DeserializationContext context) throws JsonMappingException {
		((ResolvableDeserializer) delegatee).resolve(context);
	}

	@Override
	public Object deserializeWithType(final JsonParser parser, final DeserializationContext context,
			final TypeDeserializer typeDeserializer) throws IOException {
		// The lambda runs only when the value is neither a marker nor a type-tagged array; the
		// type deserializer is passed along so arrays can be read with their type id.
		return deserializeOrDelegate(parser, context, Optional.of(typeDeserializer), () -> {
			return delegatee.deserializeWithType(parser, context, typeDeserializer);
		});
	}

	@Override
	public Object deserialize(final JsonParser parser, final DeserializationContext context)
			throws IOException, JsonProcessingException {
		return deserializeOrDelegate(parser, context, Optional.empty(), () -> {
			return delegatee.deserialize(parser, context);
		});
	}

	protected Object deserializeOrDelegate(final JsonParser parser, final DeserializationContext context,
			final Optional<TypeDeserializer> optionalTypeDeserializer,
			final DelegateDeserializer delegateMethod) throws JsonProcessingException, IOException {
		// Stepping past START_OBJECT makes the first field name visible, so the delegate is later
		// handed a parser already positioned on that field name.
		if (parser.currentToken() == START_OBJECT) {
			parser.nextToken();
		}
		if (parser.currentToken() == START_ARRAY) {
			return deserializeOrDelegateArray(parser, context, optionalTypeDeserializer, delegateMethod);
		} else if (parser.currentToken() != FIELD_NAME) {
			// Scalars, null and an empty object (END_OBJECT after the skip) go to plain
			// deserialize, even on the typed path, so no type id is consulted for them.
			return delegatee.deserialize(parser, context);
		} else if (OBJECT_REFERENCE_FIELD_NAME.equals(parser.currentName())) {
			parser.nextToken();
			return readEmbeddedPactReference(parser, context);
		} else if (SELF_REFERENCE_FIELD_NAME.equals(parser.currentName())) {
			parser.nextToken();
			return readSelfReference(parser, context);
		} else {
			// Any other first field means an ordinary object, which the delegate reads through the
			// supplied lambda, typed or untyped as the entry point chose.
			return delegateMethod.deserialize();
		}
	}

	protected Object deserializeOrDelegateArray(final JsonParser parser, final DeserializationContext context,
			final Optional<TypeDeserializer> optionalTypeDeserializer,
			final DelegateDeserializer delegateMethod) throws IOException, JsonProcessingException {
		// Without a type deserializer, the array is left entirely to the delegate.
		if (optionalTypeDeserializer.isEmpty()) {
			return delegateMethod.deserialize();
		}
		return readCollection(parser, context, optionalTypeDeserializer.get());
	}

	protected Object readCollection(final JsonParser parser, final DeserializationContext context,
			final TypeDeserializer typeDeserializer) throws IOException {
		// Moves onto the first array element. In a wrapper array such as ["java.util.ArrayList",
		// [...]], that element is the string type id.
		parser.nextToken();
		if (parser.hasToken(VALUE_STRING)) {
			final JavaType type = getTypeFromTypeId(parser, context, typeDeserializer);
			// A null type, or a first element that is not a string, falls back to reading the
			// array as plain elements.
			if (type != null) {
				return readTypedCollection(parser, type);
			}
		}
		return readElementsFromUntypedArray(parser);
	}

	protected JavaType getTypeFromTypeId(final JsonParser parser, final DeserializationContext context,
			final TypeDeserializer typeDeserializer) throws IOException {
		final String typeId = parser.getText();
		return typeDeserializer.getTypeIdResolver().typeFromId(context, typeId);
	}

	protected Object readTypedCollection(final JsonParser parser, final JavaType collectionType) throws IOException {
		// Steps from the type id to the value, reads it as the raw class so generic parameters are
		// dropped, then steps onto the wrapper array's closing bracket.
		parser.nextToken();
		final Object list = parser.readValueAs(collectionType.getRawClass());
		parser.nextToken();
		return list;
	}

	protected Object readElementsFromUntypedArray(final JsonParser parser) throws IOException {
		// Every element is read as a plain Object, so nested JSON objects and arrays become
		// Jackson's default maps and lists.
		final List<Object> list = new ArrayList<>();
		parser.readValuesAs(Object.class)
				.forEachRemaining(list::add);
		return list;
	}

	protected Object readEmbeddedPactReference(final JsonParser parser, final DeserializationContext context)
			throws IOException {
		// A token other than an integer after the field name is reported through the context,
		// which by default throws a mismatched-input exception.
		if (parser.currentToken() != VALUE_NUMBER_INT) {
			context.handleUnexpectedToken(Object.class, parser.currentToken(), parser,
					"Failed to load embedded provider reference reference without index of embedded pact");
		}
		// The parser is advanced past the number only after the hook has run, which leaves it on
		// the marker's closing brace when the marker has no other field.
		final int index = parser.getIntValue();
		final Object participant = deserializeEmbeddedPactReference(index);
		parser.nextToken();
		return participant;
	}

	/**
	 * Receives the index written by ProviderInstanceReferenceSerializer; subclasses decide whether
	 * it becomes a placeholder or a resolved participant.
	 */
	protected abstract Object deserializeEmbeddedPactReference(final int index);

	protected Object readSelfReference(final JsonParser parser, final DeserializationContext context)
			throws IOException {
		// Only the literal true is accepted; false is reported like any other unexpected token.
		if (parser.currentToken() != VALUE_TRUE) {
			context.handleUnexpectedToken(Object.class, parser.currentToken(), parser,
					"Failed to load provider self-reference - expected true literal");
		}
		parser.nextToken();
		return deserializeSelfReference();
	}

	protected abstract Object deserializeSelfReference();

	/**
	 * Lets the typed and untyped entry points pass their own delegate call without duplicating the
	 * dispatch.
	 */
	protected interface DelegateDeserializer {

		Object deserialize() throws IOException, JsonProcessingException;

	}

}
