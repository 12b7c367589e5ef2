package de.elveza.contract.object;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Identifies an object embedded in an interaction. The index counts the embedded objects of the
 * interaction in creation order and is kept at the end of the id, e.g. "find(arg0)#0".
 */
public final class ObjectId {

    private static final char INDEX_SEPARATOR = '#';

    public final long index;
    private final String id;

    public ObjectId(final long index, final String idWithoutIndex) {
        this.index = index;
        this.id = idWithoutIndex + INDEX_SEPARATOR + index;
    }

    @JsonCreator
    public ObjectId(final String id) {
        this.index = Long.parseLong(id.substring(id.lastIndexOf(INDEX_SEPARATOR) + 1));
        this.id = id;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof ObjectId && id.equals(((ObjectId) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @JsonValue
    @Override
    public String toString() {
        return id;
    }
}
