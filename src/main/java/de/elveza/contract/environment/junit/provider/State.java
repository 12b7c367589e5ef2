/*
 * Marks methods with a named state, readable by reflection at run time, plus optional Parameter
 * entries.
 */
package de.elveza.contract.environment.junit.provider;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface State {
    String value();

    // Empty by default, so a state may be given by its value alone.
    Parameter[] params() default {};
}
