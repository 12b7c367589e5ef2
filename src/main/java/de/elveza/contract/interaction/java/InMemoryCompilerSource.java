/*
 * Serves a source string held in memory to the Java compiler as a source file object.
 */
package de.elveza.contract.interaction.java;

import java.net.URI;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

/**
 * Java source of one type, held in memory for the compiler.
 */
public class InMemoryCompilerSource extends SimpleJavaFileObject {

	private final String source;

	public InMemoryCompilerSource(final String className, final String source) {
		super(URI.create("string:///" + className.replace('.', '/') + JavaFileObject.Kind.SOURCE.extension),
				JavaFileObject.Kind.SOURCE);
		this.source = source;
	}

	@Override
	public CharSequence getCharContent(final boolean ignoreEncodingErrors) {
		return source;
	}

}
