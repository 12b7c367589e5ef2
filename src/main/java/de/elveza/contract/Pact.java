/*
 * Models one pact as a provider, a consumer, recording transformations and interactions, with its
 * name derived from provider and consumer. The name is computed lazily, cached, and left out of
 * JSON, equality and hashing, so two pacts compare only by their four public fields. When
 * serialized, the lists are omitted if they are empty.
 */
package de.elveza.contract;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static de.elveza.contract.io.Deserializing.convertNullToEmptyList;
import static java.util.Collections.unmodifiableList;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import de.elveza.contract.name.WithPactName;
import de.elveza.contract.pact.PactName;
import de.elveza.contract.transformation.ReturnValueTransformation;

import java.util.List;

public class Pact implements WithPactName {
    public final Provider provider;
    public final Consumer consumer;
    /**
     * NON_EMPTY keeps this key out of the JSON when the list is empty, so a pact with no
     * transformations writes no such key.
     */
    @JsonInclude(NON_EMPTY)
    public final List<ReturnValueTransformation> recordingTransformations;
    @JsonInclude(NON_EMPTY)
    public final List<Interaction> interactions;

    /**
     * A cache for toPactId; it is transient and ignored by JSON, so it never appears in serialized
     * or Java-serialized form and is rebuilt on first use.
     */
    @JsonIgnore
    private transient PactName pactId;

    /**
     * Has no callers in source and is there for reflective instantiation; it passes nulls so that
     * any null list is handled by the main constructor.
     */
    @SuppressWarnings("unused")
    private Pact() {
        this(null, null, null, null);
    }

    public Pact(final Provider provider, final Consumer consumer, final List<ReturnValueTransformation> recordingTransformations,
            final List<Interaction> interactions) {
        this.provider = provider;
        this.consumer = consumer;
        this.recordingTransformations = convertNullToEmptyList(recordingTransformations);
        // Wrap the list in an unmodifiable view.
        this.interactions = unmodifiableList(convertNullToEmptyList(interactions));
    }

    /**
     * Excluded from JSON so that implementing WithPactName adds no property to the serialized
     * pact.
     */
    @JsonIgnore
    @Override
    public PactName getPactName() {
        return toPactId();
    }

    /**
     * Builds the name from provider and consumer on the first call and then returns that same
     * instance, so changing those fields afterwards is not possible anyway because they are final.
     */
    public PactName toPactId() {
        if (pactId == null) {
            pactId = new PactName(provider, consumer);
        }
        return pactId;
    }

    /**
     * pactId is left out here and in equals because it is derived from provider and consumer.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((consumer == null) ? 0 : consumer.hashCode());
        result = prime * result + ((interactions == null) ? 0 : interactions.hashCode());
        result = prime * result + ((provider == null) ? 0 : provider.hashCode());
        result = prime * result + ((recordingTransformations == null) ? 0 : recordingTransformations.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass never equals a plain Pact, even
        // with the same fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Pact other = (Pact) obj;
        if (consumer == null) {
            if (other.consumer != null) {
                return false;
            }
        } else if (!consumer.equals(other.consumer)) {
            return false;
        }
        if (interactions == null) {
            if (other.interactions != null) {
                return false;
            }
        } else if (!interactions.equals(other.interactions)) {
            return false;
        }
        if (provider == null) {
            if (other.provider != null) {
                return false;
            }
        } else if (!provider.equals(other.provider)) {
            return false;
        }
        // The last field decides the result directly, since every earlier field already matched.
        if (recordingTransformations == null) {
            return (other.recordingTransformations == null);
        } else
            return recordingTransformations.equals(other.recordingTransformations);
    }

    @Override
    public String toString() {
        return "Pact [provider=" + provider + ", consumer=" + consumer + ", recordingTransformations="
                + recordingTransformations + ", interactions=" + interactions + "]";
    }

}
