package de.elveza.contract.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public interface StackTraces {

    /**
     * The lines of the printed stack trace, or null for no throwable.
     */
    static String[] getStackTraceElements(final Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        return getStackTrace(throwable).lines().toArray(String[]::new);
    }

    static String getStackTrace(final Throwable throwable) {
        final StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        return stackTrace.toString();
    }
}
