package de.elveza.contract.provider.state;

import de.elveza.contract.config.Configuration;
import de.elveza.contract.verification.ProviderStateReestablishment;

import java.util.Map;
import java.util.Objects;

/**
 * A provider state given by field values, keyed by declaring class and field name such as
 * "a.b.C.count".
 */
public final class FieldsProviderState implements ProviderState {

    public final Map<String, Object> fieldValues;

    /**
     * Used only through reflection.
     */
    @SuppressWarnings("unused")
    private FieldsProviderState() {
        this(null);
    }

    public FieldsProviderState(final Map<String, Object> fieldValues) {
        this.fieldValues = fieldValues;
    }

    @Override
    public Map<String, Object> setUp(final Object instance, final Configuration configuration) {
        ProviderStateReestablishment.setUpProviderState(this, instance);
        return Map.of();
    }

    @Override
    public void tearDown(final Object instance, final Configuration configuration) {
        // The fields are set anew for every interaction, so nothing is undone.
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof FieldsProviderState && Objects.equals(fieldValues, ((FieldsProviderState) obj).fieldValues);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fieldValues);
    }

    @Override
    public String toString() {
        return "FieldsProviderState [fieldValues=" + fieldValues + "]";
    }
}
