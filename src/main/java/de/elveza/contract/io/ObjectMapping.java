/*
 * Builds object mappers. The overloads narrow an execution context or configuration down to its IO
 * config, whose type-validation customizers feed default typing. The same IO config may then
 * customize the finished mapper.
 */
package de.elveza.contract.io;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;

import de.elveza.contract.config.Configuration;
import de.elveza.contract.config.IOConfig;
import de.elveza.contract.execution.ExecutionContext;

import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

public interface ObjectMapping {

	static ObjectMapper objectMapper(final ExecutionContext context) {
		return objectMapper(context.configuration);
	}

	static ObjectMapper objectMapper(final Configuration config) {
		return objectMapper(config.ioConfig);
	}

	static ObjectMapper objectMapper(final IOConfig config) {
		final ObjectMapper objectMapper = objectMapper(config.getTypeValidationCustomizers());
		// The customizer runs last, so it can change any of the base settings made below.
		config.customizeObjectMapper(objectMapper);
		return objectMapper;
	}

	static ObjectMapper objectMapper() {
		return objectMapper(Collections.emptyList());
	}

	static ObjectMapper objectMapper(final List<UnaryOperator<BasicPolymorphicTypeValidator.Builder>> typeValidationCustomizers) {
		final ObjectMapper objectMapper = new ObjectMapper();
		// Null properties are left out, and beans without properties are written as {} instead of
		// failing.
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
		// The typing rules use the given customizers; with an empty list, as from the no-argument
		// overload, none are applied.
		DefaultTyping.activateDefaultTyping(objectMapper, typeValidationCustomizers);
		MixIns.registerMixIns(objectMapper);
		return objectMapper;
	}
}
