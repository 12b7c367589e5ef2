package de.elveza.contract.pact.matching;

import java.util.Objects;

/**
 * A matcher of a body value, written as pact matcher JSON such as {"match": "type"}.
 */
public final class MatchingRule {

    public final String match;

    /**
     * Used only through reflection.
     */
    @SuppressWarnings("unused")
    private MatchingRule() {
        this(null);
    }

    public MatchingRule(final String matcher) {
        this.match = matcher;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof MatchingRule && Objects.equals(match, ((MatchingRule) obj).match);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(match);
    }

    @Override
    public String toString() {
        return "MatchingRule [match=" + match + "]";
    }
}
