/*
 * Hooks into Jackson's serializer construction so that every bean, array, collection, map, enum
 * and key serializer Jackson builds is replaced by a metadata-collecting wrapper made by the given
 * function. Each newly created wrapper is also appended to the shared list passed in, so the
 * caller can reach all of them afterwards. A cache maps each original serializer to its wrapper. A
 * serializer Jackson offers twice therefore gets the same wrapper, and the list gains no
 * duplicate.
 */
package de.elveza.contract.io.jackson;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.type.ArrayType;
import com.fasterxml.jackson.databind.type.CollectionLikeType;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapLikeType;
import com.fasterxml.jackson.databind.type.MapType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class MetaDataCollectionBeanSerializerModifier extends BeanSerializerModifier {

	/**
	 * Builds the wrapper for one original serializer and runs once per distinct cache key.
	 */
	private final Function<JsonSerializer, MetaDataCollectingSerializer> modifier;
	/**
	 * Owned by the caller and mutated here; it gains exactly one entry per cache miss.
	 */
	private final List<MetaDataCollectingSerializer> metaDataCollectingSerializers;
	/**
	 * Keyed by the serializer Jackson passes in, matched through its equals and hashCode, and kept
	 * for the life of this modifier.
	 */
	private final Map<JsonSerializer, JsonSerializer> serializerCache = new HashMap<>();

	public MetaDataCollectionBeanSerializerModifier(final Function<JsonSerializer, MetaDataCollectingSerializer> modifier,
	                                                final List<MetaDataCollectingSerializer> metaDataCollectingSerializers) {
		this.modifier = modifier;
		this.metaDataCollectingSerializers = metaDataCollectingSerializers;
	}

	@Override
	public JsonSerializer modifySerializer(final SerializationConfig config, final BeanDescription beanDesc, final JsonSerializer serializer) {
		// All eight overrides share this body: computeIfAbsent runs the wrapping function only the
		// first time a serializer is seen and returns the stored wrapper after that.
		return serializerCache.computeIfAbsent(serializer, modifySerializer(modifier));
	}

	@Override
	public JsonSerializer<?> modifyArraySerializer(final SerializationConfig config, final ArrayType valueType, final BeanDescription beanDesc, final JsonSerializer<?> serializer) {
		return serializerCache.computeIfAbsent(serializer, modifySerializer(modifier));
	}

	@Override
	public JsonSerializer<?> modifyCollectionSerializer(final SerializationConfig config, final CollectionType valueType, final BeanDescription beanDesc, final JsonSerializer<?> serializer) {
		return serializerCache.computeIfAbsent(serializer, modifySerializer(modifier));
	}

	@Override
	public JsonSerializer<?> modifyCollectionLikeSerializer(final SerializationConfig config, final CollectionLikeType valueType, final BeanDescription beanDesc, final JsonSerializer<?> serializer) {
		return serializerCache.computeIfAbsent(serializer, modifySerializer(modifier));
	}

	@Override
	public JsonSerializer<?> modifyMapSerializer(final SerializationConfig config, final MapType valueType, final BeanDescription beanDesc, final JsonSerializer<?> serializer) {
		return serializerCache.computeIfAbsent(serializer, modifySerializer(modifier));
	}

	@Override
	public JsonSerializer<?> modifyMapLikeSerializer(final SerializationConfig config, final MapLikeType valueType, final BeanDescription beanDesc, final JsonSerializer<?> serializer) {
		return serializerCache.computeIfAbsent(serializer, modifySerializer(modifier));
	}

	@Override
	public JsonSerializer<?> modifyEnumSerializer(final SerializationConfig config, final JavaType valueType, final BeanDescription beanDesc, final JsonSerializer<?> serializer) {
		return serializerCache.computeIfAbsent(serializer, modifySerializer(modifier));
	}

	@Override
	public JsonSerializer<?> modifyKeySerializer(final SerializationConfig config, final JavaType valueType, final BeanDescription beanDesc, final JsonSerializer<?> serializer) {
		// Key serializers are wrapped too, so map keys pass through the same wrapper type as
		// values.
		return serializerCache.computeIfAbsent(serializer, modifySerializer(modifier));
	}

	/**
	 * Builds the mapping function for computeIfAbsent, and adding to the list inside it ties each
	 * list entry to one cache insertion. The parameter shadows the field of the same name and
	 * receives that same field at every call site. The raw JsonSerializer types are why the
	 * rawtypes and unchecked warnings are suppressed.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private Function<JsonSerializer, MetaDataCollectingSerializer> modifySerializer(
			final Function<JsonSerializer, MetaDataCollectingSerializer> modifier) {
		return key -> {
			final MetaDataCollectingSerializer metaDataCollectingSerializer = modifier.apply(key);
			metaDataCollectingSerializers.add(metaDataCollectingSerializer);
			return metaDataCollectingSerializer;
		};
	}
}
