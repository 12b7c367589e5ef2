package de.elveza.contract.environment.junit.consumer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * An annotation to indicate a class that provides a
 * {@link Supplier}{@code <}{@link Configuration}{@code >}
 *
 * <p>
 * The following requirements must be met:
 * <ul>
 * <li>it must be located in a compiled class path root that is used for test
 * execution</li>
 * <li>it must be annotated with this annotation</li>
 * <li>it must implement the {@link Supplier}{@code <}{@link Configuration}
 * {@code >} interface</li>
 * <li>it must have a default constructor</li>
 * </ul>
 *
 * <p>
 * When contract tests are executed for a project that uses Java Contract, the
 * given annotated class is instantiated and the given {@code Supplier} returns
 * an instance of the given {@link Configuration}. If more than one annotated
 * {@code Supplier}s is located on the test class path an error is thrown and
 * test execution fails.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface JavaContractConsumerConfiguration {
}
