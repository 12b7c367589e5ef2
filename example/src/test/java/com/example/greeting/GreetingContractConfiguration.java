package com.example.greeting;

import de.elveza.contract.config.Configuration;
import de.elveza.contract.environment.junit.consumer.JavaContractConsumerConfiguration;
import de.elveza.contract.transformation.Instantiation;

import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Found by the consumer extension in the test class path; pacts go to target/pacts, and every
 * recorded return value of the provider loses its time part.
 */
@JavaContractConsumerConfiguration
public class GreetingContractConfiguration implements Supplier<Configuration> {

    @Override
    public Configuration get() {
        try {
            return Configuration.empty()
                    .withPathForPactsOfProviders(provider -> Path.of("target", "pacts"))
                    .addRecordingTransformation(Instantiation.returnValueTransformation(
                            GreetingContractConfiguration.class.getMethod("withoutTime", String.class)));
        } catch (final NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * "Hello Alice (at 13:05:12)" becomes "Hello Alice".
     */
    public static String withoutTime(final String greeting) {
        return greeting.replaceFirst(" \\(at [0-9:]+\\)$", "");
    }

}
