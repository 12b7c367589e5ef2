package de.elveza.contract.interaction.java;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Static helpers that compile Java source in memory and load the resulting classes.
 */
public interface InMemoryCompilation {

    static Class compileClass(final String className, final String javaSource) throws IOException {
        // By default the loader delegates to the system class loader, so the source may refer to
        // classes on the class path.
        return compileClass(className, javaSource, true);
    }

    static Class compileClass(final String className, final String javaSource, final boolean delegateToParentClassLoader)
            throws IOException {
        final Map<String, Class<?>> classes = compileClasses(new String[] { className }, new String[] { javaSource },
                delegateToParentClassLoader);
        // Nested, inner and anonymous classes are compiled beside the requested class, which is
        // looked up by its binary name.
        return classes.get(className);
    }

    static Map<String, Class<?>> compileClasses(final String[] classNames, final String[] sources,
            final boolean delegateToParentClassLoader) throws IOException {
        // Requires a JDK: on a runtime without a compiler this returns null and the next line
        // fails.
        final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        final InMemoryOutputFileManager fileManager = new InMemoryOutputFileManager(
                compiler.getStandardFileManager(null, null, null));
        final List<InMemoryCompilerSource> javaFileObjects = javaFileObjects(classNames, sources);
        // The nulls select the defaults: diagnostics go to System.err, and there are no options
        // and no annotation-processing classes.
        final Boolean successful = compiler.getTask(null, fileManager, null, null, null, javaFileObjects).call();
        // Releases the class path archives that the compilation opened; the outputs stay in memory.
        fileManager.close();
        // call() is true only if every source compiled without errors.
        if (!successful) {
            throw new RuntimeException("Compilation failed");
        }
        return defineClasses(fileManager.outputs, delegateToParentClassLoader);
    }

    /**
     * Create a source "file" for each of the given class names and source
     * fragments. Passing multiple source "files" is required in order to
     * compile multiple classes.
     * 
     * @param classNames
     *            the names of the classes to be compiled
     * @param sources
     *            the source fragments to be compiled
     * @return the source "files"
     */
    static List<InMemoryCompilerSource> javaFileObjects(final String[] classNames, final String[] sources) {
        if (classNames.length != sources.length) {
            throw new IllegalArgumentException("Mismatch: you defined " + classNames.length
                    + " class name(s) but the source file is divided into " + sources.length
                    + " source fragment(s) - they should match");
        }
        // Class names and sources are paired by index.
        final List<InMemoryCompilerSource> javaFileObjects = new ArrayList<>(classNames.length);
        for (int i = 0; i < classNames.length; i++) {
            javaFileObjects.add(new InMemoryCompilerSource(classNames[i], sources[i]));
        }
        return javaFileObjects;
    }

    /**
     * Define all generated classes for which outputs were created by the
     * compiler so that they can be called.
     * 
     * @param outputs
     *            the {@link InMemoryCompilerOutput}s to be defined
     * @param delegateToParentClassLoader
     *            if true then the defining class loader delegates to the
     *            system class loader, otherwise it has no parent class loader
     * @return a {@link Map} whose keys are the keys of the given
     *         {@code outputs} and whose values are compiled classes
     */
    static Map<String, Class<?>> defineClasses(final Map<String, InMemoryCompilerOutput> outputs,
            final boolean delegateToParentClassLoader) {
        if (delegateToParentClassLoader) {
            return DefiningClassLoader.instanceDelegatingToParent(outputs).loadAllClasses();
        } else {
            return DefiningClassLoader.instanceNotDelegatingToParent(outputs).loadAllClasses();
        }
    }

}
