/*
 * Reads this library's Maven POM once, during class initialization, and exposes its project
 * version and the version of the Pact JVM core model dependency. Static fields are initialized in
 * declaration order, so POM must stay above the two version fields that read it. Any failure here
 * surfaces as ExceptionInInitializerError on first use of the class.
 */
package de.elveza.contract.util;

import de.elveza.contract.repository.pact.PactIo;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.function.Predicate;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

public class PomParsing {

    private static final Model POM = parsePom();
    private static final String JAVA_CONTRACT_VERSION = parseJavaContractVersion();
    private static final String PACT_JVM_VERSION = parsePactJvmVersion();

    private static Model parsePom() {
        try {
            MavenXpp3Reader mavenReader = new MavenXpp3Reader();
            // The classpath copy under META-INF is tried first. The relative pom.xml below is
            // resolved against the current working directory.
            try (InputStream pomInputStream = PactIo.class.getResourceAsStream(
                    "/META-INF/maven/de.elveza.contract/java-contract/pom.xml")) {
                if (pomInputStream != null) {
                    return mavenReader.read(pomInputStream);
                }
            }

            File pomFile = new File("pom.xml");
            if (pomFile.exists()) {
                try (FileReader pomReader = new FileReader(pomFile)) {
                    return mavenReader.read(pomReader);
                }
            }
            throw new IllegalStateException("java-contract pom.xml not found");
        } catch (XmlPullParserException e) {
            // XML parse errors become IllegalArgumentException and I/O errors become
            // UncheckedIOException, because a static initializer cannot throw checked exceptions.
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String parseJavaContractVersion() {
        return POM.getVersion();
    }

    private static String parsePactJvmVersion() {
        // Only the first au.com.dius.pact.core:model dependency counts. If none is declared, get()
        // throws NoSuchElementException.
        return POM.getDependencies().stream()
                .filter(isPactJvmModelDependency())
                .findFirst()
                .map(Dependency::getVersion)
                .get();
    }

    private static Predicate<? super Dependency> isPactJvmModelDependency() {
        return (Dependency dependency) -> dependency.getGroupId().equals("au.com.dius.pact.core")
                && dependency.getArtifactId().equals("model");
    }

    public static String javaContractVersion() {
        return JAVA_CONTRACT_VERSION;
    }

    public static String pactJvmVersion() {
        return PACT_JVM_VERSION;
    }

}
