/*
 * Holds one interaction's configuration and container instance plus the embedded objects
 * referenced by id, which move from a loading map to a loaded map. PactInput registers each proxy
 * with load and moves it with loaded once its reference is deserialized; in between it can be
 * found with isLoading or loadingParticipant, afterwards with getEmbeddedParticipantForId. Both
 * default maps keep insertion order.
 */
package de.elveza.contract.pact;

import de.elveza.contract.config.Configuration;
import de.elveza.contract.object.ObjectId;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class PactInputContext {

    public final Configuration configuration;
    public final Object containerInstance;
    private final Map<ObjectId, Object> loadingEmbeddedObjects;
    private final Map<ObjectId, Object> loadedEmbeddedObjects;

    public PactInputContext(final Configuration configuration, final Object containerInstance) {
        this(configuration, containerInstance, new LinkedHashMap<>(), new LinkedHashMap<>());
    }

    public PactInputContext(final Configuration configuration, final Object containerInstance,
            final Map<ObjectId, Object> loadingParticipants, final Map<ObjectId, Object> loadedEmbeddedObjects) {
        this.configuration = configuration;
        this.containerInstance = containerInstance;
        this.loadingEmbeddedObjects = loadingParticipants;
        this.loadedEmbeddedObjects = loadedEmbeddedObjects;
    }

    public void load(final ObjectId id, final Object participant) {
        loadingEmbeddedObjects.put(id, participant);
    }

    /**
     * Unknown ids are ignored, and a second call for the same id does nothing.
     */
    public void loaded(final ObjectId id) {
        final Object loaded = loadingEmbeddedObjects.remove(id);
        if (loaded != null) {
            loadedEmbeddedObjects.put(id, loaded);
        }
    }

    public boolean isLoading(final ObjectId id) {
        return loadingEmbeddedObjects.containsKey(id);
    }

    public Optional<Object> loadingParticipant(final ObjectId id) {
        return Optional.ofNullable(loadingEmbeddedObjects.get(id));
    }

    /**
     * Throws NullPointerException for ids not yet moved to the loaded map, including those still
     * loading.
     */
    public <T> T getEmbeddedParticipantForId(final ObjectId objectId) {
        return (T) Objects.requireNonNull(this.loadedEmbeddedObjects.get(objectId));
    }

}
