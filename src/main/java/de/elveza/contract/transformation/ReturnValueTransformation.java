/*
 * Wraps the Method used to transform a recorded return value. The field is written and read
 * through MethodSerializer and MethodDeserializer. Equality and hash code depend on the method
 * alone.
 */
package de.elveza.contract.transformation;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.lang.reflect.Method;
import java.util.Objects;

/**
 * A public static one-argument method that transforms a recorded return value; build it with
 * {@link Instantiation#returnValueTransformation(Method)}.
 */
public class ReturnValueTransformation {

    @JsonSerialize(using = MethodSerializer.class)
    @JsonDeserialize(using = MethodDeserializer.class)
    public final Method method;

    /**
     * Used only through reflection.
     */
    @SuppressWarnings("unused")
    private ReturnValueTransformation() {
        // Starts with a null method, which equals, hashCode and toString tolerate because they go
        // through Objects and string concatenation.
        this(null);
    }

    public ReturnValueTransformation(final Method method) {
        this.method = method;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof ReturnValueTransformation && Objects.equals(method, ((ReturnValueTransformation) obj).method);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(method);
    }

    @Override
    public String toString() {
        return "ReturnValueTransformation [method=" + method + "]";
    }
}
