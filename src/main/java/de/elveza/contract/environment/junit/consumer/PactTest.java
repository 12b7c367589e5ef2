package de.elveza.contract.environment.junit.consumer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.api.Test;

/**
 * Annotates a test method that uses the Pacts defined by the given
 * {@link Pact} methods.
 * This annotation is meta annotated with @{@link Test}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Test
public @interface PactTest {

	/**
	 * The names of the methods that are annotated with {@link Pact} and
	 * that the test uses.
	 *
	 * @return the names of the {@link Pact} methods
	 */
	String[] pactMethod();
}
