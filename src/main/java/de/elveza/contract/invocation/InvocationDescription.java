/*
 * Builds the text of a call from the type's full name, the method name and the arguments, e.g.
 * "a.b.C.find(42, x)".
 */
package de.elveza.contract.invocation;

import de.elveza.contract.Invocation;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Renders calls for messages, e.g. "a.b.C.find(42, x)".
 */
public interface InvocationDescription {

    static String describeInvocation(final Object proxy, final Class<?> type, final String methodName,
            final Object[] args) {
        // Null args give empty parentheses, and each argument goes through String.valueOf, so a
        // null argument shows as "null".
        final String arguments = args == null ? ""
                : Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "));
        return type.getName() + "." + methodName + "(" + arguments + ")";
    }

    static String describeInvocation(final Object providerInstance, final Invocation invocation) {
        return describeInvocation(providerInstance, invocation.clazz, invocation.methodName, invocation.arguments);
    }
}
