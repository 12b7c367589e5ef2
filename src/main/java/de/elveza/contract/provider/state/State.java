package de.elveza.contract.provider.state;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A state is an instance of a concrete implementation of this interface. Its
 * concrete class name is serialized as type information.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public interface State {
}
