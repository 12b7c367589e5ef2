/*
 * Names the class-name infixes that mark Mockito mocks, proxies and lambdas. Classes, instances or
 * plain names are tested for each infix with a regex search anywhere in the name.
 */
package de.elveza.contract.util;

import java.util.regex.Pattern;

public enum SpecialTypes {

    MOCKITO_MOCK("$MockitoMock$"),
    PROXY("$Proxy$"),
    LAMBDA("$$Lambda$");

    public final String infix;
    private final String infixPatternString;
    private final Pattern infixPattern;

    private SpecialTypes(String infix) {
        this.infix = infix;
        // Each $ is escaped because it is an end anchor in regex, so LAMBDA becomes \$\$Lambda\$.
        this.infixPatternString = infix.replace("$", "\\$");
        this.infixPattern = Pattern.compile(infixPatternString);
    }

    public boolean isInstanceOf(Object instance) {
        return typeMatches(instance.getClass());
    }

    public boolean typeMatches(Class<?> type) {
        return typeMatches(type.getName());
    }

    public boolean typeMatches(String typeName) {
        return infixPattern.matcher(typeName).find();
    }

}
