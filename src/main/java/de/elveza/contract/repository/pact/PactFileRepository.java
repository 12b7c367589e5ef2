/*
 * Writes each added Pact as a pretty-printed JSON file named after its consumer and provider,
 * inside a base directory that is created when the repository is built; every other repository
 * operation throws UnsupportedOperationException. add delegates to writeToFile, which maps the
 * pact with PactIo to a pact-jvm RequestResponsePact, turns it into a map for PactIo.PACT_VERSION
 * and writes that map to the path built by file and filename.
 */
package de.elveza.contract.repository.pact;

import au.com.dius.pact.core.model.RequestResponsePact;

import de.elveza.contract.Pact;
import de.elveza.contract.pact.PactName;
import de.elveza.contract.repository.Repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A {@link Repository} that stores {@link Pact}s in files.
 */
public class PactFileRepository implements Repository<Pact> {

	private final Path baseDir;

	public PactFileRepository() {
		// The default directory is resolved against the process working directory.
		this(Path.of("target", "pacts"));
	}

	public PactFileRepository(final Path baseDir) {
		try {
			// createDirectories also creates missing parents and does not fail when the directory
			// already exists, so several repositories can share one base directory.
			this.baseDir = Files.createDirectories(baseDir);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void add(Pact pact) {
		writeToFile(pact);
	}

	@Override
	public void remove(final Pact pact) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Pact> getAll() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Pact> getByProvider(final String providerName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Pact> getByConsumer(final String consumerName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Optional<Pact> get(PactName pactId) {
		throw new UnsupportedOperationException();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void writeToFile(Pact pact) {
		try {
			final RequestResponsePact rawPact = PactIo.mapPact(pact);
			final Map<String, Object> contract = rawPact.toMap(PactIo.PACT_VERSION);
			final Path pactFile = file(pact);
			// Writing to an existing path replaces the file's content rather than merging into it.
			PactIo.OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValue(pactFile.toFile(), contract);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected Path file(Pact pact) {
		return baseDir.resolve(filename(pact));
	}

	protected static String filename(Pact pact) {
		// For consumer "shop" and provider "stock" the file is shop-stock.json, so a second pact
		// with the same two names overwrites the first.
		return pact.consumer.name + "-" + pact.provider.name + ".json";
	}
}
