package de.elveza.contract.environment.junit.consumer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates a method that defines a Pact for the consumer of a provider's API.
 * A @{@link PactTest} method refers to methods annotated with this annotation
 * by their names.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Pact {

	/**
	 * The directory for the Pact. The default is "src/test/java".
	 *
	 * @return the directory for the Pact
	 */
	String path() default "src/test/java";
}
