package de.elveza.contract.config;

import de.elveza.contract.verification.MatchingStrategy;

/**
 * Selects how the actual return value is matched against the recorded one.
 */
public enum MatchingStrategyConfig {

    PACT_IO_MATCHERS(MatchingStrategy.PACT_IO_MATCHERS),
    ASSERTJ_EQUALITY(MatchingStrategy.ASSERTJ_EQUALITY);

    private final MatchingStrategy matchingStrategy;

    MatchingStrategyConfig(final MatchingStrategy matchingStrategy) {
        this.matchingStrategy = matchingStrategy;
    }

    public MatchingStrategy toMatchingStrategy() {
        return matchingStrategy;
    }
}
