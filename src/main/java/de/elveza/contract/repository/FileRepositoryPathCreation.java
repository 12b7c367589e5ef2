package de.elveza.contract.repository;

import de.elveza.contract.Interaction;
import de.elveza.contract.PactLike;
import de.elveza.contract.pact.Pact;
import de.elveza.contract.reenactment.PactReenactment;

import java.io.File;
import java.nio.file.Path;
import java.util.regex.Pattern;

public interface FileRepositoryPathCreation {

	/**
	 * Neither slash nor backslash is in this set, and an id of dots alone (such as "..") is not
	 * valid, so a valid id is always exactly one path element inside its parent directory.
	 */
	String VALID_ID_CHARACTERS_PATTERN = "[0-9a-zA-Z.,_\\-()]";
	Pattern VALID_ID_PATTERN = Pattern
			.compile("^(?!\\.+$)" + VALID_ID_CHARACTERS_PATTERN + "+$");

	public static <I extends Interaction, P extends PactLike<I>> Path pathFor(
			final Path baseDir, final P pact) {
		return path(baseDir, pact.provider.id, pact.consumer.id,
				suffixFor(pact));
	}

	public static Path path(final Path baseDir, final String providerId,
			final String consumerId, final String suffix) {
		final String relativePath = path(providerId, "providerId")
				+ File.separator + path(consumerId, "consumerId") + suffix;
		return baseDir.resolve(relativePath);
	}

	public static String path(final String id, final String kindOfId) {
		if (!VALID_ID_PATTERN.matcher(id).matches()) {
			throw new IllegalArgumentException(
					kindOfId + " '" + id + "' contains illegal characters. "
							+ "Only " + VALID_ID_CHARACTERS_PATTERN
							+ " are allowed");
		} else {
			// Valid ids can be used directly as path elements
			return id;
		}
	}

	public static <I extends Interaction, P extends PactLike<I>> String suffixFor(
			final P pact) {
		// The runtime class is used, so a subclass of Pact or PactReenactment has no suffix and is
		// rejected.
		return suffixFor(pact.getClass());
	}

	public static String suffixFor(Class pactType) {
		if (pactType == Pact.class) {
			return ".pact.json";
		} else if (pactType == PactReenactment.class) {
			return ".reenactment.json";
		} else {
			throw new IllegalArgumentException(
					"Could not determine file suffix for unknown type "
							+ pactType.getName());
		}
	}
}
