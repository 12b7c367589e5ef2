/*
 * Validates a reflected method before it is wrapped as a ReturnValueTransformation, so that
 * Transformation can later call it with method.invoke(null, value). The checks run in order and
 * reject non-public, non-static, void and wrong-arity methods, each with an
 * IllegalArgumentException.
 */
package de.elveza.contract.transformation;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public interface Instantiation {

    static ReturnValueTransformation returnValueTransformation(final Method method) {
        if (!Modifier.isPublic(method.getModifiers())) {
            throw new IllegalArgumentException("Only public methods may be specified as "
                    + "return-value transformation");
        } else if (!Modifier.isStatic(method.getModifiers())) {
            throw new IllegalArgumentException("Only static methods may be specified as "
                    + "return-value transformation");
        } else if (method.getReturnType().equals(Void.TYPE)) {
            throw new IllegalArgumentException("Methods used as return-value transformation "
                    + "must not return void");
        } else if (method.getParameterCount() == 0) {
            throw new IllegalArgumentException("Methods used as return-value transformation "
                    + "must have 1 parameter");
        } else if (method.getParameterCount() > 1) {
            throw new IllegalArgumentException("Methods used as return-value transformation "
                    + "must have 1 parameter");
        } else {
            return new ReturnValueTransformation(method);
        }
    }

}
