/*
 * Value object for one embedded object: its class, its ObjectId and the invocations made on it, in
 * call order. Equality and hash cover all three fields, so two references with the same id but
 * different invocations are not equal. The private no-argument constructor leaves every field null
 * for reflective creation.
 */
package de.elveza.contract.object;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.elveza.contract.Invocation;

import java.util.List;
import java.util.Objects;

/**
 * The recorded type, id and invocations, in call order, of one object embedded in an interaction.
 */
public final class ObjectReference {

    public final Class<?> type;
    public final ObjectId id;
    /**
     * The list is stored as given, without a copy, so a caller that later changes it also changes
     * this reference's equality and hash.
     */
    public final List<Invocation> invocations;

    /**
     * Used only through reflection.
     */
    @SuppressWarnings("unused")
    private ObjectReference() {
        this(null, null, null);
    }

    public ObjectReference(final Class<?> type, final ObjectId id, final List<Invocation> invocations) {
        this.type = type;
        this.id = id;
        this.invocations = invocations;
    }

    @JsonIgnore
    public ObjectId getIdentifier() {
        return id;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof ObjectReference)) {
            return false;
        }
        final ObjectReference other = (ObjectReference) obj;
        return Objects.equals(type, other.type) && Objects.equals(id, other.id)
                && Objects.equals(invocations, other.invocations);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id, invocations);
    }

    @Override
    public String toString() {
        return "ObjectReference [type=" + type + ", id=" + id + ", invocations=" + invocations + "]";
    }
}
