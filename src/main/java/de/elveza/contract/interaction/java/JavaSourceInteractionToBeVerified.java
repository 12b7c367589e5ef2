package de.elveza.contract.interaction.java;

import de.elveza.contract.Interaction;
import de.elveza.contract.Invocation;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;

/**
 * An interaction expectation defined as Java source code.
 */
public class JavaSourceInteractionToBeVerified extends Interaction {

    public final String source;

    public <T> JavaSourceInteractionToBeVerified(final String description, final String source,
            final Class<T> clazz) {
        // Only description, class and source carry data. Method, arguments, return value, stack
        // trace and provider state are null, and the cast picks the String[] constructor.
        super(description, Collections.emptySet(), null, clazz, null, null, null, null, (String[]) null);
        this.source = source;
    }

    /**
     * Verify the given <i>provider instance</i>. To this end the
     * {@link #source} is compiled and its {@code public static void #test(T)}
     * method is called with the <i>provider instance</i>.
     * 
     * @param providerInstance
     *            the provider instance to be verified
     * @throws IllegalAccessException
     *             unusual
     * @throws IOException
     *             if the test method cannot be retrieved
     * @throws InvocationTargetException
     *             if calling the test method does not pass the verification.
     */
    public void verify(final Object providerInstance)
            throws IllegalAccessException, IOException, InvocationTargetException {
        final Method testMethod = getTestMethod();
        // The target is null because the test method is static. A failure thrown by the test
        // arrives wrapped in InvocationTargetException.
        testMethod.invoke(null, providerInstance);
    }

    /**
     * @return the {@code public static #test(T)} method to be called for
     *         verification
     * @throws IOException
     *             if the {@link #source} cannot be compiled
     */
    protected Method getTestMethod() throws IOException {
        // The source is compiled on every call under the class name Test; nothing is cached.
        final Class testClass = InMemoryCompilation.compileClass("Test", source);
        return getTestMethod(testClass);
    }

    /**
     * @param clazz
     *            the class on which to look the {@code public static #test(T)}
     *            method
     * @return the {@code public static #test(T)} method
     */
    protected Method getTestMethod(final Class clazz) {
        // getMethods lists only public methods, inherited ones included. The first static method
        // named test is taken whatever its parameters, and get() throws NoSuchElementException if
        // there is none.
        return Arrays.stream(clazz.getMethods()).filter(method -> {
            return Modifier.isStatic(method.getModifiers());
        }).filter(method -> {
            return method.getName().equals("test");
        }).findFirst().get();
    }

    @Override
    public boolean equalsWithoutTypecheck(final Invocation other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof JavaSourceInteractionToBeVerified)) {
            return false;
        }

        final String otherSource = ((JavaSourceInteractionToBeVerified) other).source;
        // A null source equals only another null source.
        if (source == null) {
            if (otherSource != null) {
                return false;
            }
        } else if (!source.equals(otherSource)) {
            return false;
        }

        return super.equalsWithoutTypecheck(other);
    }

    @Override
    public boolean equalsWithoutDescription(final Interaction other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof JavaSourceInteractionToBeVerified)) {
            return false;
        }

        final String otherSource = ((JavaSourceInteractionToBeVerified) other).source;
        if (source == null) {
            if (otherSource != null) {
                return false;
            }
        } else if (!source.equals(otherSource)) {
            return false;
        }

        return super.equalsWithoutDescription(other);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Combines with the inherited hash so that hashCode stays consistent with equals.
        result = prime * result + ((source == null) ? 0 : source.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Requires the exact same class, so subclasses never equal instances of this class.
        if (getClass() != obj.getClass())
            return false;
        JavaSourceInteractionToBeVerified other = (JavaSourceInteractionToBeVerified) obj;
        if (source == null) {
            return other.source == null;
        } else
            return source.equals(other.source);
    }

    @Override
    public String toString() {
        return "JavaSourceInteractionToBeVerified [source=" + source + ", description=" + description + ", clazz="
                + clazz + "]";
    }

}
