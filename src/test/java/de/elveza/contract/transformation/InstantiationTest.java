/*
 * Checks which methods Instantiation.returnValueTransformation accepts: a method must be public,
 * static, take one parameter and return a value. The candidate methods are declared on this class
 * and found by reflection. reject expects an IllegalArgumentException and returns its message for
 * comparison. The test also checks that transforming a null return value yields null.
 */
package de.elveza.contract.transformation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

import org.junit.jupiter.api.Test;

public class InstantiationTest {

    public static String valid(final String value) {
        return value;
    }

    static String notPublic(final String value) {
        return value;
    }

    public String notStatic(final String value) {
        return value;
    }

    public static void returnsVoid(final String value) {
    }

    public static String noParameter() {
        return "";
    }

    public static String twoParameters(final String value, final String other) {
        return value;
    }

    /**
     * Uses getDeclaredMethod, which also finds the package-private notPublic, where getMethod
     * finds public members only.
     */
    private static String reject(final String name, final Class<?>... parameterTypes) throws NoSuchMethodException {
        final var method = InstantiationTest.class.getDeclaredMethod(name, parameterTypes);
        final Throwable rejection = catchThrowable(() -> Instantiation.returnValueTransformation(method));
        assertThat(rejection).isInstanceOf(IllegalArgumentException.class);
        return rejection.getMessage();
    }

    @Test
    void acceptsOnlyPublicStaticOneArgumentMethodsWithResult() throws NoSuchMethodException {
        // A valid method is accepted, and the result keeps the method it wraps.
        assertThat(Instantiation.returnValueTransformation(getClass().getMethod("valid", String.class)).method.getName())
                .isEqualTo("valid");
        // A null return value comes out of the transformation as null.
        assertThat(Transformation.<String>transformReturnValue(null,
                Instantiation.returnValueTransformation(getClass().getMethod("valid", String.class)))).isNull();
        assertThat(reject("notPublic", String.class)).isEqualTo("Only public methods may be specified as return-value transformation");
        assertThat(reject("notStatic", String.class)).isEqualTo("Only static methods may be specified as return-value transformation");
        assertThat(reject("returnsVoid", String.class)).isEqualTo("Methods used as return-value transformation must not return void");
        // Zero parameters and two parameters are rejected with the same message.
        assertThat(reject("noParameter")).isEqualTo("Methods used as return-value transformation must have 1 parameter");
        assertThat(reject("twoParameters", String.class, String.class))
                .isEqualTo("Methods used as return-value transformation must have 1 parameter");
    }
}
