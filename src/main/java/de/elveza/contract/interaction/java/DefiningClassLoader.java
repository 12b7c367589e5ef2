package de.elveza.contract.interaction.java;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A {@link ClassLoader} that defines generated classes and resources and loads
 * them as required.
 */
public class DefiningClassLoader extends ClassLoader {

    /**
     * Keys are binary class names, for example a.b.C.
     */
    private final Map<String, InMemoryCompilerOutput> outputs;
    private final Map<String, Class<?>> definedClasses = new HashMap<>();
    private final Map<String, byte[]> resources;

    protected DefiningClassLoader(final ClassLoader parent, final Map<String, InMemoryCompilerOutput> outputs) {
        // The name is null. With a null parent, delegation goes to the bootstrap class loader
        // only.
        super(null, parent);
        this.outputs = outputs;
        this.resources = createResources(outputs);
    }

    /**
     * Create the binary resources of the compiler output. Resources are later
     * loaded by this classloader from this {@link Map} when it gets
     * {@link #getResourceAsStream(String) requested}.
     * 
     * @param outputs
     *            the outputs of the compiler.
     * @return a {@link Map} whose keys are the resource names of the classes
     *         in the given {@code outputs} and whose values are the class data
     */
    protected static Map<String, byte[]> createResources(final Map<String, InMemoryCompilerOutput> outputs) {
        // Collectors.toMap throws IllegalStateException if two outputs yield the same resource
        // name.
        return outputs.entrySet().stream().map(entry -> createResourceEntry(entry))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Create a resource from a single compiler output
     * 
     * @param entry
     *            the output entry of the compiler
     * @return the resource entry
     */
    protected static Map.Entry<String, byte[]> createResourceEntry(final Map.Entry<String, InMemoryCompilerOutput> entry) {
        // For example a.b.C becomes a/b/C.class, the name getResourceAsStream is asked for.
        final String resourceName = entry.getKey().replace('.', '/') + ".class";
        return new AbstractMap.SimpleImmutableEntry<>(resourceName, entry.getValue().getClassData());
    }

    /**
     * Load all classes for which outputs were supplied.
     * 
     * @return a {@link Map} whose keys are the keys of the outputs supplied to
     *         this class loader and whose values are compiled classes
     */
    public Map<String, Class<?>> loadAllClasses() {
        // Goes through loadClass so that classes defined earlier are reused instead of defined
        // again.
        return outputs.entrySet().stream().map(entry -> loadClassEntry(entry))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Create a class entry from a single compiler output
     * 
     * @param entry
     *            the output entry of the compiler
     * @return the class entry
     */
    protected Map.Entry<String, Class<?>> loadClassEntry(final Map.Entry<String, InMemoryCompilerOutput> entry) {
        try {
            return new AbstractMap.SimpleEntry<>(entry.getKey(), loadClass(entry.getKey()));
        } catch (final ClassNotFoundException e) {
            throw new IllegalStateException("Could not load internally-defined class", e);
        }
    }

    /**
     * Load a class. Classes that were previously defined using the binary
     * {@link #outputs compiler outputs} are returned first. Otherwise the class
     * is {@link #defineClass(String, byte[]) defined} from the compiler outputs
     * if they contain it. Only then the regular class loading is performed.
     */
    @Override
    protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
        // Checked first because defining the same name twice throws LinkageError.
        final Class<?> definedClass = definedClasses.get(name);
        if (definedClass != null) {
            return definedClass;
        }
        final InMemoryCompilerOutput output = outputs.get(name);
        if (output != null) {
            // Compiler outputs take precedence over the parent, even for a name the parent also
            // knows. The resolve flag does not apply on this path.
            return defineClass(name, output.getClassData());
        }
        // Delegates to the parent, which is the system class loader or, without parent, the
        // bootstrap loader.
        return super.loadClass(name, resolve);
    }

    @Override
    public InputStream getResourceAsStream(final String name) {
        // Only compiler outputs are served as resources; any other name yields null without asking
        // the parent.
        final byte[] data = resources.get(name);
        if (data == null) {
            return null;
        } else {
            return new ByteArrayInputStream(data);
        }
    }

    /**
     * Define a class using the given binary representation.
     * 
     * @param className
     *            the name of the class that should be defined
     * @param classData
     *            the binary representation of the class
     * @return the defined class
     */
    protected Class<?> defineClass(final String className, final byte[] classData) {
        final Class<?> clazz = defineClass(className, classData, 0, classData.length);
        definedClasses.put(className, clazz);
        return clazz;
    }

    /**
     * @param outputs
     *            the {@link Map} containing the key-value pairs to be included
     *            in this {@link ClassLoader}'s {@link #outputs} and
     *            {@link #resources}
     * @return an instance that delegates to the system class loader.
     */
    public static DefiningClassLoader instanceDelegatingToParent(final Map<String, InMemoryCompilerOutput> outputs) {
        // Generated code can then refer to application classes on the class path.
        return new DefiningClassLoader(ClassLoader.getSystemClassLoader(), outputs);
    }

    /**
     * @param outputs
     *            the {@link Map} containing the key-value pairs to be included
     *            in this {@link ClassLoader}'s {@link #outputs} and
     *            {@link #resources}
     * @return an instance that does not delegate to the parent class loader.
     */
    public static DefiningClassLoader instanceNotDelegatingToParent(final Map<String, InMemoryCompilerOutput> outputs) {
        // Besides the outputs, only bootstrap classes are visible.
        return new DefiningClassLoader(null, outputs);
    }

}
