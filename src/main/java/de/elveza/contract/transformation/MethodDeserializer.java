/*
 * Turns a JSON string of the form Class.method(ParamType), as written by
 * MethodSerializer.methodDescriptor, back into a reflected one-parameter Method. deserialize
 * filters by token type and by pattern, and returns null for anything else. deserializeMethod
 * resolves the named classes and method and reports lookup failures as IOException.
 */
package de.elveza.contract.transformation;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MethodDeserializer extends StdScalarDeserializer<Method> {

    private static final long serialVersionUID = 1L;

    private static final String NAME_OF_DECLARING_CLASS = "nameOfDeclaringClass";
    private static final String METHOD_NAME = "methodName";
    private static final String PARAMETER_TYPE_NAME = "parameterTypeName";

    /**
     * The class group is greedy but must be followed by a dot and a name, so it backtracks to the
     * last dot. For example, java.lang.String.valueOf(java.lang.Object) gives class
     * java.lang.String, method valueOf and parameter java.lang.Object. Method names with other
     * characters, such as an underscore, do not match.
     */
    private static final Pattern METHOD_DESCRIPTOR_PATTERN = Pattern
        .compile("^(?<" + NAME_OF_DECLARING_CLASS + ">[a-zA-Z0-9$.]+)\\." +
            "(?<" + METHOD_NAME + ">[a-zA-Z0-9]+)" +
            "\\((?<" + PARAMETER_TYPE_NAME + ">[a-zA-Z0-9$.]+)\\)$");

    private MethodDeserializer() {
        super(Method.class);
    }

    @Override
    public Method deserialize(JsonParser parser, DeserializationContext context)
            throws IOException, JsonProcessingException {
        final JsonToken currentToken = parser.getCurrentToken();
        // A FIELD_NAME token is accepted as well, and getText then returns the key's text.
        if (currentToken == JsonToken.VALUE_STRING || currentToken == JsonToken.FIELD_NAME) {
            final String methodDescriptor = parser.getText();
            final Matcher matcher = METHOD_DESCRIPTOR_PATTERN.matcher(methodDescriptor);
            if (matcher.matches()) {
                return deserializeMethod(matcher);
            }
        }
        return null;
    }

    protected Method deserializeMethod(Matcher matcher) throws IOException {
        final String nameOfDeclaringClass = matcher.group(NAME_OF_DECLARING_CLASS);
        final String methodName = matcher.group(METHOD_NAME);
        final String parameterTypeName = matcher.group(PARAMETER_TYPE_NAME);
        try {
            final Class<?> declaringClass = Class.forName(nameOfDeclaringClass);
            final Class<?> parameterType = Class.forName(parameterTypeName);
            // getDeclaredMethod only sees methods declared directly on that class, not inherited
            // ones, and needs the exact parameter type.
            return declaringClass.getDeclaredMethod(methodName, parameterType);
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
            throw new IOException("Failed to de-serialize method from descriptor "
                + matcher.group(0), e);
        }
    }

}
