/*
 * Checks, before a provider method call is recorded, that its arguments and return value can be
 * serialized. A null value or any object that is neither a Mockito mock or spy nor a JDK dynamic
 * proxy always passes. A mock, spy or proxy passes only when the ExecutionContext already contains
 * it as a participant. Otherwise an IllegalArgumentException names its kind, the method, the
 * provider category, kind and id and, for arguments, the index. This matches
 * InteractionSerializer, which writes such participants as references to their pact ids.
 */
package de.elveza.contract.interaction;

import de.elveza.contract.Provider;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.provider.MethodIdentification;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.mockito.MockingDetails;
import org.mockito.Mockito;

public interface InteractionVerification {

    /**
     * A null array counts as no arguments; otherwise elements are checked in order and the first
     * failing one throws, leaving later ones unchecked.
     */
    static <P, T> void verifyArguments(final String providerCategory, final Provider<P> provider,
            final Method method, final Object[] arguments, final ExecutionContext context) {
        if (arguments == null) {
            return;
        }
        for (int argumentIndex = 0; argumentIndex < arguments.length; argumentIndex++) {
            final Object argument = arguments[argumentIndex];
            verifyArgument(providerCategory, provider, method, argument, argumentIndex, context);
        }
    }

    /**
     * argumentIndex appears only in the error message, e.g. "argument at index 2" for the third
     * argument.
     */
    static <P, T> void verifyArgument(final String providerCategory, final Provider<P> provider,
            final Method method, final Object argument, final int argumentIndex, final ExecutionContext context) {
        // Returning on null also keeps isMockOrProxy from calling getClass on null.
        if (argument == null) {
            return;
        }
        // The context is consulted only for mocks and proxies, so plain values never need to be
        // registered participants.
        if (isMockOrProxy(argument) && !context.containsParticipant(argument)) {
            final Object kindOfArgumentProvider = getKindOfProvider(argument);
            final String methodNameAndArguments = MethodIdentification.getMethodNameAndParameters(method);
            throw new IllegalArgumentException(
                    "Cannot serialize " + kindOfArgumentProvider + " argument at index " + argumentIndex
                            + " for method " + methodNameAndArguments + " of the " + providerCategory + " "
                            + provider.kind + " provider with id " + provider.id
                            + ". Only mocks, spied and proxies (1) obtained from "
                            + "de.elveza.contract.environment.direct.JavaContract" + " and (2) added to the "
                            + "upstream executions of this execution, " + "may be used as arguments to "
                            + "the methods of the provider.");
        }
    }

    /**
     * Same rule as verifyArgument, applied to the single value a provider method returned.
     */
    static <P, T> void verifyReturnValue(final String providerCategory, final Provider<P> provider,
            final Method method, final Object returnValue, final ExecutionContext context) {
        if (returnValue == null) {
            return;
        }
        if (isMockOrProxy(returnValue) && !context.containsParticipant(returnValue)) {
            final Object kindOfReturnValueProvider = getKindOfProvider(returnValue);
            final String methodNameAndArguments = MethodIdentification.getMethodNameAndParameters(method);
            throw new IllegalArgumentException("Cannot serialize " + kindOfReturnValueProvider + " return value from"
                    + " method " + methodNameAndArguments + " of the " + providerCategory + " "
                    + provider.kind + " provider with id " + provider.id
                    + ". Only mocks, spied and proxies (1) obtained from "
                    + "de.elveza.contract.environment.direct.JavaContract"
                    + " and (2) added to the upstream executions of this "
                    + "execution, may be used as arguments to " + "the methods of the provider.");
        }
    }

    private static boolean isMockOrProxy(final Object argument) {
        return Mockito.mockingDetails(argument).isMock() || Proxy.isProxyClass(argument.getClass());
    }

    /**
     * Spy is tested before mock because Mockito also reports a spy as a mock, so the reverse order
     * would never yield "spy".
     */
    private static Object getKindOfProvider(final Object object) {
        final MockingDetails mockingDetails = Mockito.mockingDetails(object);
        if (mockingDetails.isSpy()) {
            return "spy";
        }
        if (mockingDetails.isMock()) {
            return "mock";
        }
        if (Proxy.isProxyClass(object.getClass())) {
            return "proxy";
        }
        // Reached only for an object that is neither mock nor proxy; the callers here invoke this
        // method only after isMockOrProxy returned true.
        throw new IllegalArgumentException("Cannot determine kind of provider for " + object);
    }

}
