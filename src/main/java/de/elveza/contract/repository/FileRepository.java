/*
 * Stores pact-like objects as JSON files, one per provider/consumer pair, and reads them back
 * through PactLikeInput. Adding and removing build the target path from the pact's own provider
 * and consumer ids via FileRepositoryPathCreation, which rejects any id that is not a single path
 * element. Reads list the provider directories under baseDir and pick files by the suffix fixed
 * for the pact type at construction, so a repository for Pact skips reenactment files in the same
 * tree, and the reverse. Every read deserializes with the stored reference-resolution flag,
 * execution context and IO configuration.
 */
package de.elveza.contract.repository;

import de.elveza.contract.Interaction;
import de.elveza.contract.PactLike;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.io.IOConfig;
import de.elveza.contract.io.PactLikeInput;
import de.elveza.contract.io.PactLikeOutput;
import de.elveza.contract.pact.Pact;
import de.elveza.contract.pact.PactId;
import de.elveza.contract.reenactment.InteractionReenactment;
import de.elveza.contract.reenactment.PactReenactment;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * <p>
 * A simple repository that reads and writes a JSON representation of pacts to
 * files. The layout is
 * <code><em>baseDir</em>/<em>providerId</em>/<em>consumerId</em><em>suffix</em></code>.
 * When reading, this repository may resolve embedded references.
 * </p>
 */
public class FileRepository<I extends Interaction, P extends PactLike<I>> implements Repository<I, P> {

	private final Path baseDir;
	private final Class<P> pactLikeType;
	/**
	 * Derived once from pactLikeType: ".pact.json" for Pact, ".reenactment.json" for
	 * PactReenactment; any other type makes the constructor throw IllegalArgumentException.
	 */
	private final String suffixToRead;
	private final boolean resolveEmbeddedReferences;
	/**
	 * Used by every read and by the one-argument add; the saving factory stores null here.
	 */
	private final ExecutionContext executionContext;
	private final IOConfig ioConfig;

	private FileRepository(final Path baseDir, final Class<P> pactLikeType,
			final boolean resolveEmbeddedReferences, final ExecutionContext executionContext,
			final IOConfig ioConfig) {
		this.baseDir = baseDir;
		this.pactLikeType = pactLikeType;
		this.resolveEmbeddedReferences = resolveEmbeddedReferences;
		this.executionContext = executionContext;
		this.ioConfig = ioConfig;
		suffixToRead = FileRepositoryPathCreation.suffixFor(pactLikeType);
	}

	public static FileRepository<Interaction, Pact> pactRepositoryResolvingEmbeddedReferences(final Path baseDir,
			final ExecutionContext executionContext, final IOConfig ioConfig) {
		return new FileRepository<>(baseDir, Pact.class, true, executionContext, ioConfig);
	}

	public static FileRepository<Interaction, Pact> pactRepositoryNotResolvingEmbeddedReferences(
			final Path baseDir, final ExecutionContext executionContext, final IOConfig ioConfig) {
		return new FileRepository<>(baseDir, Pact.class, false, executionContext, ioConfig);
	}

	public static FileRepository<Interaction, Pact> pactRepositoryForSaving(final Path baseDir, final IOConfig ioConfig) {
		// No execution context is stored, so a caller that needs one when writing passes it to
		// add(pact, executionContext).
		return new FileRepository<>(baseDir, Pact.class, false, null, ioConfig);
	}

	public static FileRepository<InteractionReenactment, PactReenactment> reenactmentRepositoryNotResolvingEmbeddedReferences(
			final Path baseDir, final ExecutionContext executionContext, final IOConfig ioConfig) {
		return new FileRepository<>(baseDir, PactReenactment.class, false,
				executionContext, ioConfig);
	}

	public boolean resolvesEmbeddedReferences() {
		return resolveEmbeddedReferences;
	}

	@Override
	public void add(final P pact) {
		add(pact, executionContext);
	}

	public void add(final P pact, final ExecutionContext executionContext) {
		RepositoryChecks.requireCorrectPactType("add", pact, pactLikeType);
		// Ids are checked while the path is built: provider "shop" and consumer "app" on a Pact
		// give baseDir/shop/app.pact.json, while an id such as ".." or "a/b" throws before
		// anything is written.
		final Path path = FileRepositoryPathCreation.pathFor(baseDir, pact);
		PactLikeOutput.serialize(pact, path, executionContext, ioConfig);
	}

	@Override
	public void remove(final P pact) {
		RepositoryChecks.requireCorrectPactType("remove", pact, pactLikeType);
		final Path path = FileRepositoryPathCreation.pathFor(baseDir, pact);
		// The path is derived exactly as in add, so the file removed is the one add would write
		// for this pact.
		path.toFile().delete();
	}

	@Override
	public List<P> getAll() {
		final Stream<File> pactFiles = allPactFiles();
		return deserializePacts(pactFiles, executionContext);
	}

	@Override
	public List<P> getByProvider(final String providerId) {
		final Stream<File> pactFiles = pactFilesByProvider(providerId);
		return deserializePacts(pactFiles, executionContext);
	}

	@Override
	public List<P> getByConsumer(final String consumerId) {
		final Stream<File> pactFiles = pactFilesByConsumer(consumerId);
		return deserializePacts(pactFiles, executionContext);
	}

	@Override
	public Optional<P> get(final PactId pactId) {
		return pactFile(pactId).map(this::deserialize);
	}

	protected Stream<File> allPactFiles() {
		// Walks exactly two levels: each entry of baseDir is taken as a provider directory, and
		// only its files ending in suffixToRead are kept, so deeper files are never visited.
		return Arrays.stream(baseDir.toFile().listFiles()).flatMap(
				providerIdDir -> Arrays.stream(providerIdDir.listFiles(this::hasCorrectSuffix)));
	}

	protected Stream<File> pactFilesByProvider(final String providerId) {
		// The provider id goes through the same check as on writing, so an id that is not one path
		// element throws IllegalArgumentException.
		return Arrays.stream(baseDir.resolve(FileRepositoryPathCreation.path(providerId, "providerId")).toFile()
				.listFiles(this::hasCorrectSuffix));
	}

	protected boolean hasCorrectSuffix(File dir, String filename) {
		return filename.endsWith(suffixToRead);
	}

	protected Stream<File> pactFilesByConsumer(final String consumerId) {
		final String consumerIdPath = FileRepositoryPathCreation.path(consumerId, "consumerId");
		// Consumer files are matched by exact name: consumer "app" in a Pact repository matches
		// only "app.pact.json" in each provider directory, not "myapp.pact.json".
		final String pactFilename = consumerIdPath + suffixToRead;
		return Arrays.stream(baseDir.toFile().listFiles()).flatMap(providerIdDir -> pactFilesByConsumer(
				providerIdDir, pactFilename));
	}

	protected Stream<File> pactFilesByConsumer(File providerIdDir, String pactFilename) {
		return Arrays.stream(providerIdDir.listFiles((dir, filename) -> filename.equals(pactFilename)));
	}

	protected Optional<File> pactFile(final PactId pactId) {
		// Empty when no file exists at baseDir/providerId/consumerId plus suffix; get then
		// deserializes the file that was found.
		final File file = baseDir.resolve(pactId.providerId).resolve(pactId.consumerId + suffixToRead).toFile();
		if (file.exists()) {
			return Optional.of(file);
		} else {
			return Optional.empty();
		}
	}

	protected List<P> deserializePacts(final Stream<File> pactFiles,
			final ExecutionContext executionContext) {
		return pactFiles.map(this::deserialize).collect(Collectors.toList());
	}

	/**
	 * Shared by get and the list reads, so every file is read with the same type, flag, context
	 * and IO settings.
	 */
	protected P deserialize(final File pactFile) {
		return PactLikeInput.deserialize(pactFile, pactLikeType,
				resolveEmbeddedReferences, executionContext, ioConfig);
	}

}
