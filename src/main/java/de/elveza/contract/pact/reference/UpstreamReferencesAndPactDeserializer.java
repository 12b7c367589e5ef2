/*
 * Reads a JSON object holding a pact id, its upstream pact references and the pact under the
 * "pact" property. It does this by filling in the generic wrapper deserializer with Pact types. On
 * top of the base behaviour, it hands the upstream references it reads to an optional loader, so
 * that upstream executions can be loaded while the pact is being read.
 */
package de.elveza.contract.pact.reference;

import de.elveza.contract.Interaction;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.pact.Pact;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public class UpstreamReferencesAndPactDeserializer<T>
		extends
		UpstreamReferencesAndPactLikeDeserializer<T, Interaction<T>, Pact<T>, Pact, UpstreamReferencesAndPact<T>, UpstreamReferencesAndPact> {

	private static final long serialVersionUID = 1L;
	/**
	 * When empty, upstream references are still read and collected by the base class but nothing
	 * is loaded for them.
	 */
	private final Optional<Consumer<List<PactReference>>> upstreamExecutionLoader;

	public UpstreamReferencesAndPactDeserializer(final List<PactReference> upstreamPactReferences,
			final Optional<Consumer<List<PactReference>>> upstreamExecutionLoader, final ExecutionContext executionContext,
			final T providerInstance) {
		// The constructor reference builds each result from the parsed upstream list and pact; a
		// null provider instance is passed on unchanged.
		super(UpstreamReferencesAndPact.class, "pact", Pact.class, upstreamPactReferences, UpstreamReferencesAndPact::new,
				executionContext, providerInstance);
		this.upstreamExecutionLoader = upstreamExecutionLoader;
	}

	/**
	 * Passes the given upstream references to {@link #upstreamExecutionLoader}, if
	 * it is not {@link Optional#empty()}.
	 */
	@Override
	protected void loadUpstreamReferences(final List<PactReference> upstreamReferences) {
		upstreamExecutionLoader.ifPresent(loader -> loader.accept(upstreamReferences));
	}
}
