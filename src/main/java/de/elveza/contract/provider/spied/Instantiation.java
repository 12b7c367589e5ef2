/*
 * Creates Mockito spies by reusing the mocked-provider factory, with settings that make every
 * unstubbed call run the real method. The one-argument form passes a null state and no constructor
 * arguments.
 */
package de.elveza.contract.provider.spied;

import de.elveza.contract.Provider;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Triple;
import org.mockito.MockSettings;
import org.mockito.Mockito;
import org.mockito.listeners.MethodInvocationReport;

public interface Instantiation {
    static <T> Triple<Provider<T>, T, List<MethodInvocationReport>> spiedObjectProvider(Class<T> classToMock) {
        return spiedObjectProvider(classToMock, null);
    }

    static <T> Triple<Provider<T>, T, List<MethodInvocationReport>> spiedObjectProvider(Class<T> classToMock,
            String providerState, Object... constructorArguments) {
        // The factory gets a settings callback and a constructor reference that builds the
        // SpiedObjectProvider.
        return de.elveza.contract.provider.mocked.Instantiation.mockitoProvider(classToMock, providerState,
                customizeSettings(constructorArguments), SpiedObjectProvider::new);
    }

    private static Consumer<MockSettings> customizeSettings(Object... constructorArguments) {
        return settings -> {
            settings.defaultAnswer(Mockito.CALLS_REAL_METHODS);
            // Mockito is asked to call a specific constructor only when arguments were given;
            // otherwise its default way of instantiating the spy is used.
            if (constructorArguments != null && constructorArguments.length != 0) {
                settings.useConstructor(constructorArguments);
            }
        };
    }
}
