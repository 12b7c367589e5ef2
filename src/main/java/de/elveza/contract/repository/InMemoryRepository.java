/*
 * Keeps pact-like objects in memory in one insertion-ordered list plus three indexes: by PactId,
 * by provider id and by consumer id. add and remove update all four structures together. add first
 * removes any pact with the same PactId, so each id appears at most once, and the newer pact goes
 * to the end of the ordered list. The per-id lists come from getList, which creates and stores an
 * empty list the first time an id is looked up.
 */
package de.elveza.contract.repository;

import de.elveza.contract.Interaction;
import de.elveza.contract.PactLike;
import de.elveza.contract.pact.PactId;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class InMemoryRepository<I extends Interaction, P extends PactLike<I>>
		implements Repository<I, P> {

	private final LinkedList<P> pacts = new LinkedList<>();
	private final Map<PactId, P> pactsById = new HashMap<>();
	private final Map<String, List<P>> pactsByProviderId = new HashMap<>();
	private final Map<String, List<P>> pactsByConsumerId = new HashMap<>();
	/**
	 * A read-only view of pacts, so getAll shows later adds and removes without copying.
	 */
	private final List<P> unmodifiableListOfPacts = Collections
			.unmodifiableList(pacts);
	private final Class<P> pactType;

	public InMemoryRepository(final Class<P> pactType) {
		this.pactType = pactType;
	}

	@Override
	public void add(final P pact) {
		RepositoryChecks.requireCorrectPactType("add", pact, pactType);
		// A second pact with the same PactId replaces the first one in every index.
		get(new PactId(pact)).ifPresent(this::remove);
		pacts.add(pact);
		pactsById.put(new PactId(pact), pact);
		getList(pact.provider.id, pactsByProviderId).add(pact);
		getList(pact.consumer.id, pactsByConsumerId).add(pact);
	}

	@Override
	public void remove(final P pact) {
		RepositoryChecks.requireCorrectPactType("remove", pact, pactType);
		pacts.remove(pact);
		pactsById.remove(new PactId(pact));
		getList(pact.provider.id, pactsByProviderId).remove(pact);
		getList(pact.consumer.id, pactsByConsumerId).remove(pact);
	}

	@Override
	public List<P> getAll() {
		return unmodifiableListOfPacts;
	}

	@Override
	public List<P> getByProvider(final String providerId) {
		// Returns the live index list, not a copy, so it reflects later changes; an unknown id
		// yields an empty list that is also stored in the index.
		return getList(providerId, pactsByProviderId);
	}

	@Override
	public List<P> getByConsumer(final String consumerId) {
		return getList(consumerId, pactsByConsumerId);
	}

	@Override
	public Optional<P> get(final PactId pactId) {
		return Optional.ofNullable(pactsById.get(pactId));
	}

	protected List<P> getList(final String id,
			final Map<String, List<P>> index) {
		final List<P> existingList = index.get(id);
		if (existingList != null) {
			return existingList;
		} else {
			final LinkedList<P> newList = new LinkedList<>();
			index.put(id, newList);
			return newList;
		}
	}

}
