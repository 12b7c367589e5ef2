package de.elveza.contract.io;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;

import java.util.List;
import java.util.function.UnaryOperator;

public interface DefaultTyping {

    /**
     * Values declared as Object carry their type. Types of the JDK and of this library may be read
     * back; the customizers allow further ones, e.g. the packages of the provider's values.
     */
    static void activateDefaultTyping(final ObjectMapper mapper,
            final List<UnaryOperator<BasicPolymorphicTypeValidator.Builder>> typeValidationCustomizers) {
        BasicPolymorphicTypeValidator.Builder builder = BasicPolymorphicTypeValidator.builder()
                .allowIfSubType("java.").allowIfSubType("de.elveza.contract.");
        for (final UnaryOperator<BasicPolymorphicTypeValidator.Builder> customizer : typeValidationCustomizers) {
            builder = customizer.apply(builder);
        }
        mapper.activateDefaultTyping(builder.build(), ObjectMapper.DefaultTyping.JAVA_LANG_OBJECT,
                JsonTypeInfo.As.PROPERTY);
    }
}
