package de.elveza.contract.interaction.java;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;

/**
 * Keeps the class files the compiler writes in memory, keyed by binary class name in the order
 * they are written.
 */
public class InMemoryOutputFileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {

	final Map<String, InMemoryCompilerOutput> outputs = new LinkedHashMap<>();

	public InMemoryOutputFileManager(final StandardJavaFileManager delegate) {
		super(delegate);
	}

	@Override
	public JavaFileObject getJavaFileForOutput(final JavaFileManager.Location location, final String className,
			final JavaFileObject.Kind kind, final FileObject sibling) {
		final InMemoryCompilerOutput output = new InMemoryCompilerOutput(className);
		outputs.put(className, output);
		return output;
	}

}
