/*
 * Mix-in annotations that bind the Optional serializer and deserializer and ask Jackson for a
 * class-name type id on the annotated type.
 */
package de.elveza.contract.io.jdk8;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonDeserialize(using = OptionalDeserializer.class)
@JsonSerialize(using = OptionalSerializer.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class OptionalMixIn {
}
