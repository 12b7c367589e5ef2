package de.elveza.contract.repository.pact;

import au.com.dius.pact.core.model.RequestResponsePact;
import au.com.dius.pact.core.pactbroker.PactBrokerClient;
import au.com.dius.pact.core.pactbroker.PactBrokerClientConfig;

import com.github.michaelbull.result.Result;

import de.elveza.contract.Pact;
import de.elveza.contract.name.WithPactName;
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
 * A {@link Repository} that stores {@link Pact}s in a Pact Broker.
 */
public class PactBrokerRepository<P extends WithPactName> implements Repository<P> {

	private final PactBrokerClient client;

	public PactBrokerRepository(final String pactBrokerUrl) {
		// Builds a broker client with an empty map and a default client configuration.
		this(new PactBrokerClient(pactBrokerUrl, Map.of(), new PactBrokerClientConfig()));
	}

	/**
	 * Lets subclasses supply the broker client to use.
	 */
	protected PactBrokerRepository(final PactBrokerClient client) {
		this.client = client;
	}

	@Override
	public void add(final P pact) {
		// add declares no checked exceptions, so an IOException from writing or deleting the pact
		// file is rethrown as UncheckedIOException.
		try {
			final Path pactFile = toPactFile(pact);
			try {
				uploadPact(pactFile);
			} finally {
				Files.delete(pactFile);
			}
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Only de.elveza.contract.Pact is accepted even though P is generic. Any other
	 * WithPactName type throws IllegalArgumentException. The mapped pact is written as JSON to a
	 * new temporary file, and its path is returned for the upload.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected Path toPactFile(final P pact) throws IOException {
		if (!(pact instanceof Pact)) {
			throw new IllegalArgumentException("Unexpected type " + pact.getClass());
		}
		final RequestResponsePact rawPact = PactIo.mapPact((Pact) pact);
		final Map<String, Object> contract = rawPact.toMap(PactIo.PACT_VERSION);
		final Path pactFile = Files.createTempFile("pact", ".json");
		PactIo.OBJECT_MAPPER.writeValue(pactFile.toFile(), contract);
		return pactFile;
	}

	/**
	 * The upload counts as successful only when the client reports no error and the result text is
	 * a JSON object, such as "{}" or the pact as the broker keeps it. An error, whether the client
	 * reports or throws it, or any other result text, becomes an IllegalStateException.
	 */
	protected void uploadPact(final Path pactFile) {
		final Result<String, Exception> result;
		try {
			result = client.uploadPactFile(pactFile.toFile(), PactIo.PACT_VERSION.versionString());
		} catch (final Exception e) {
			// The client also throws, e.g. an IOException when no broker answers.
			throw new IllegalStateException("Pact upload failed", e);
		}
		if (result.component2() != null) {
			throw new IllegalStateException("Pact upload failed", result.component2());
		} else if (!result.component1().startsWith("{")) {
			throw new IllegalStateException("Unexpected pact upload result " + result.component1());
		}
	}

	@Override
	public void remove(final P pact) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<P> getAll() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<P> getByProvider(final String providerName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<P> getByConsumer(final String consumerName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Optional<P> get(PactName pactId) {
		throw new UnsupportedOperationException();
	}
}
