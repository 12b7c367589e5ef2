/*
 * Keeps one compiled class file in memory: the compiler writes bytecode into a buffer, and
 * getClassData returns those bytes as an array.
 */
package de.elveza.contract.interaction.java;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

public class InMemoryCompilerOutput extends SimpleJavaFileObject {

	private final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	public InMemoryCompilerOutput(final String typeName) {
		super(uri(typeName), JavaFileObject.Kind.CLASS);
	}

	protected static URI uri(final String typeName) {
		final String path = typeName.replace('.', '/');
		return URI.create("string:///" + path + JavaFileObject.Kind.CLASS.extension);
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		// Each call returns the same buffer, so a second write appends to the earlier bytes.
		return outputStream;
	}

	public byte[] getClassData() {
		return outputStream.toByteArray();
	}

}
