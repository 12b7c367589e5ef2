/*
 * Declares how pacts of type P are added, removed, listed, filtered by provider or consumer name,
 * and found by PactName.
 */
package de.elveza.contract.repository;

import de.elveza.contract.pact.PactName;

import java.util.List;
import java.util.Optional;

/**
 * A store of pacts.
 */
public interface Repository<P> {

    void add(P pact);

    void remove(P pact);

    List<P> getAll();

    List<P> getByProvider(String providerName);

    List<P> getByConsumer(String consumerName);

    Optional<P> get(PactName pactName);
}
