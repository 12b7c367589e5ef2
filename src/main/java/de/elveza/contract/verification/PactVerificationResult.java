/*
 * Pairs a pact's name with whether its verification succeeded. Equality and hash code cover both
 * fields, so two results match only when the name and the outcome agree.
 */
package de.elveza.contract.verification;

import de.elveza.contract.pact.PactName;

import java.util.Objects;

/**
 * Whether every interaction of the named pact was verified; the message is kept beside it.
 */
public class PactVerificationResult {

    public final PactName pactName;
    public final boolean success;

    /**
     * Used only through reflection.
     */
    @SuppressWarnings("unused")
    private PactVerificationResult() {
        // An unnamed failure: a null name and success false.
        this(null, false);
    }

    public PactVerificationResult(final PactName pactName, final boolean success) {
        this.pactName = pactName;
        this.success = success;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof PactVerificationResult && Objects.equals(pactName, ((PactVerificationResult) obj).pactName)
                && success == ((PactVerificationResult) obj).success;
    }

    @Override
    public int hashCode() {
        return Objects.hash(pactName, success);
    }

    @Override
    public String toString() {
        return "PactVerificationResult [pactName=" + pactName + ", success=" + success + "]";
    }
}
