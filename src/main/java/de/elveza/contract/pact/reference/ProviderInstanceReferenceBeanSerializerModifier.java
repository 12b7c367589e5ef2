/*
 * Chooses one of three outcomes for every serializer Jackson builds. A class registered in the map
 * gets its ProviderInstanceReferenceSerializer. Primitives and classes from Jackson's node
 * package, the Contract package, java.lang or java.util keep the serializer Jackson proposed.
 * Anything else is written as an empty object by a ToEmptyObjectSerializer, except a map key, which
 * keeps the serializer Jackson proposed. Every modify hook, whether for beans, arrays, collections,
 * maps, enums or keys, funnels into the protected modifySerializer with a bean class and a
 * JavaType. Empty serializers are cached per class.
 */
package de.elveza.contract.pact.reference;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.std.ToEmptyObjectSerializer;
import com.fasterxml.jackson.databind.type.ArrayType;
import com.fasterxml.jackson.databind.type.CollectionLikeType;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapLikeType;
import com.fasterxml.jackson.databind.type.MapType;

import de.elveza.contract.Contract;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Circumvent custom serialization of Strings during contract serialization or
 * exclude non-provider instance beans and ignore their properties.
 */
public class ProviderInstanceReferenceBeanSerializerModifier extends BeanSerializerModifier {

	/**
	 * Looked up with the bean class itself, and Class equality is identity, so a subclass of a
	 * registered class is not matched here.
	 */
	private final Map<Class<?>, ProviderInstanceReferenceSerializer> instanceSerializers;
	/**
	 * Filled lazily by modifySerializer and never cleared, with one entry for each class that is
	 * excluded.
	 */
	private final Map<Class<?>, ToEmptyObjectSerializer> emptySerializers = new HashMap<>();

	public ProviderInstanceReferenceBeanSerializerModifier(
			final Map<Class<?>, ProviderInstanceReferenceSerializer> instanceSerializers) {
		// Stored as given rather than copied, so the caller's later changes to the map change
		// which classes are written as references.
		this.instanceSerializers = instanceSerializers;
	}

	@Override
	public JsonSerializer<?> modifySerializer(final SerializationConfig config, final BeanDescription beanDesc,
			final JsonSerializer<?> serializer) {
		final Class<?> beanClass = beanDesc.getBeanClass();
		// The bean hook gets no JavaType of its own, so one is built from the raw class and
		// carries no generic parameters.
		final JavaType type = config.constructType(beanClass);
		return modifySerializer(config, beanClass, type, serializer);
	}

	@Override
	public JsonSerializer<?> modifyArraySerializer(final SerializationConfig config, final ArrayType valueType,
			final BeanDescription beanDesc, final JsonSerializer<?> serializer) {
		return modifySerializer(config, beanDesc.getBeanClass(), valueType, serializer);
	}

	@Override
	public JsonSerializer<?> modifyCollectionSerializer(final SerializationConfig config,
			final CollectionType valueType, final BeanDescription beanDesc, final JsonSerializer<?> serializer) {
		return modifySerializer(config, beanDesc.getBeanClass(), valueType, serializer);
	}

	@Override
	public JsonSerializer<?> modifyCollectionLikeSerializer(final SerializationConfig config,
			final CollectionLikeType valueType, final BeanDescription beanDesc, final JsonSerializer<?> serializer) {
		return modifySerializer(config, beanDesc.getBeanClass(), valueType, serializer);
	}

	@Override
	public JsonSerializer<?> modifyMapSerializer(final SerializationConfig config, final MapType valueType,
			final BeanDescription beanDesc, final JsonSerializer<?> serializer) {
		return modifySerializer(config, beanDesc.getBeanClass(), valueType, serializer);
	}

	@Override
	public JsonSerializer<?> modifyMapLikeSerializer(final SerializationConfig config, final MapLikeType valueType,
			final BeanDescription beanDesc, final JsonSerializer<?> serializer) {
		return modifySerializer(config, beanDesc.getBeanClass(), valueType, serializer);
	}

	@Override
	public JsonSerializer<?> modifyEnumSerializer(final SerializationConfig config, final JavaType valueType,
			final BeanDescription beanDesc, final JsonSerializer<?> serializer) {
		return modifySerializer(config, beanDesc.getBeanClass(), valueType, serializer);
	}

	@Override
	public JsonSerializer<?> modifyKeySerializer(final SerializationConfig config, final JavaType valueType,
			final BeanDescription beanDesc, final JsonSerializer<?> serializer) {
		// A key is written as a field name, which an empty object cannot be, so the key of an
		// excluded class keeps the proposed serializer.
		final JsonSerializer<?> modified = modifySerializer(config, beanDesc.getBeanClass(), valueType, serializer);
		return modified instanceof ToEmptyObjectSerializer ? serializer : modified;
	}

	protected JsonSerializer<?> modifySerializer(final SerializationConfig config, final Class<?> beanClass,
			final JavaType type, final JsonSerializer<?> serializer) {
		// The registered serializer is checked before the package test, so a registered class is
		// written as a reference even if its package would otherwise pass unchanged.
		final ProviderInstanceReferenceSerializer instanceSerializer = instanceSerializers.get(beanClass);
		if (instanceSerializer != null) {
			return instanceSerializer;
		}
		if (shouldBeSerialized(beanClass)) {
			return serializer;
		}
		// The cached serializer is reused for every later request for the same class, even when
		// that request comes with a different JavaType.
		return emptySerializers
				.computeIfAbsent(beanClass, emptyObjectSerializer(config, type));
	}

	protected boolean shouldBeSerialized(final Class<?> beanClass) {
		final String packageName = beanClass.getPackageName();
		// Packages are matched as text prefixes, so subpackages such as java.util.concurrent also
		// pass. For an array class, the package of its element type decides.
		return beanClass.isPrimitive() || packageName.startsWith(ObjectNode.class.getPackageName())
				|| packageName.startsWith(Contract.class.getPackageName()) || packageName.startsWith("java.lang")
				|| packageName.startsWith("java.util");
	}

	protected Function<Class<?>, ToEmptyObjectSerializer> emptyObjectSerializer(final SerializationConfig config,
			final JavaType type) {
		// The config and class arguments are ignored; every value of an excluded class is written
		// as {}, using the type captured on first use.
		return c -> new ToEmptyObjectSerializer(type);
	}

}
