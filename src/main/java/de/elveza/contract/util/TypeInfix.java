package de.elveza.contract.util;

import java.util.regex.Pattern;

/**
 * This enum lists infixes that occur in the names of classes created by
 * libraries like Mockito, by proxies, and of lambdas.
 */
public enum TypeInfix {

    /**
     * Contains names like com.example.contract.provider.MockitoClassDTO$MockitoMock$31264786
     */
    MOCKITO_MOCK("$MockitoMock$"),

    /**
     * Contains names like com.example.contract.provider.SnapshotResourceProviderTest$Proxy$_$$_WeldClientProxy
     */
    PROXY("$Proxy$"),

    /**
     * Contains names like in
     * com.example.contract.provider.SnapshotResourceProviderTestWithWeldSE$$Lambda$314/851190717
     */
    LAMBDA("$$Lambda$");

    /**
     * An infix that indicates that the class is a dynamically generated class.
     */
    public final String infix;
    /**
     * A pattern string that corresponds to the {@link #infix}.
     */
    public final String infixPatternString;
    /**
     * A pattern that corresponds to the {@link #infix}.
     */
    public final Pattern infixPattern;

    private TypeInfix(String infix) {
        this.infix = infix;
        // Each "$" becomes "\$" because "$" is a regex end-of-input anchor, so "$Proxy$" would
        // otherwise match nothing inside a class name. For example, "$$Lambda$" becomes
        // "\$\$Lambda\$".
        infixPatternString = infix.replace("$", "\\$");
        // Compiled once per constant so callers reuse the pattern instead of recompiling for every
        // class name.
        infixPattern = Pattern.compile(infixPatternString);
    }
}
