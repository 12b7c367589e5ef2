/*
 * Writes a reflected Method as a single JSON string in the Class.method(ParamType) form that
 * MethodDeserializer parses back. Class names are binary names such as Outer$Inner. For schema
 * tools the serializer describes itself as a plain string.
 */
package de.elveza.contract.transformation;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonFormatVisitorWrapper;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

public class MethodSerializer extends StdScalarSerializer<Method> {

    private static final long serialVersionUID = 1L;

    public MethodSerializer() {
        super(Method.class);
    }

    @Override
    public void serialize(Method value, JsonGenerator gen, SerializerProvider serializers)
            throws IOException {
        gen.writeString(methodDescriptor(value));
    }

    /**
     * Reads only the first parameter type, so it expects a method with at least one parameter, as
     * Instantiation enforces. With none, the indexing throws ArrayIndexOutOfBoundsException, and
     * any further parameters are left out of the descriptor.
     */
    public static String methodDescriptor(Method value) {
        return value.getDeclaringClass().getName() +
            "." + value.getName() +
            "(" + value.getParameterTypes()[0].getName() + ")";
    }

    public JsonNode getSchema(SerializerProvider provider, Type typeHint) {
        return createSchemaNode("string", true);
    }

    public void acceptJsonFormatVisitor(JsonFormatVisitorWrapper visitor, JavaType typeHint)
            throws JsonMappingException {
        visitStringFormat(visitor, typeHint);
    }

}
