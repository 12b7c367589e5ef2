package de.elveza.contract.provider;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.stream.Collectors;

public interface MethodIdentification {

    /**
     * For example "put(arg0, arg1)"; parameters have such names unless compiled with -parameters.
     */
    static String getMethodNameAndParameters(final Method method) {
        return method.getName() + "(" + Arrays.stream(method.getParameters()).map(Parameter::getName)
                .collect(Collectors.joining(", ")) + ")";
    }
}
