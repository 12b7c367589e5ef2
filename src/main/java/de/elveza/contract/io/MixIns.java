/*
 * Adds the Optional mix-in to a mapper; ObjectMapping calls this for each mapper it builds.
 */
package de.elveza.contract.io;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.elveza.contract.io.jdk8.OptionalMixIn;

import java.util.Optional;

public interface MixIns {

	static void registerMixIns(final ObjectMapper objectMapper) {
		objectMapper.addMixIn(Optional.class, OptionalMixIn.class);
	}
}
