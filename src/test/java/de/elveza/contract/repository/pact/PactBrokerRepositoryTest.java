/*
 * Tests uploading a pact to a pact broker. recordPact builds the pact without the JUnit extension.
 * It wraps a UserService with objectProxy, calls user("42") once so the stubbed repository answers
 * through the "findUser" interaction, and turns the one captured interaction context into a Pact.
 * The test uploads that pact to a PactBrokerStub and checks the file the stub stored. It then
 * expects a second upload to the stopped broker to fail.
 */
package de.elveza.contract.repository.pact;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import broker.PactBrokerStub;

import de.elveza.contract.Pact;
import de.elveza.contract.Recording;
import de.elveza.contract.UserService;
import de.elveza.contract.UserService.User;
import de.elveza.contract.UserService.UserRepository;
import de.elveza.contract.config.Configuration;
import de.elveza.contract.environment.direct.consumer.Instantiation;
import de.elveza.contract.environment.junit.consumer.ConsumerContext;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingContainerExecution;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class PactBrokerRepositoryTest {

    private static Pact recordPact() {
        final ExecutionContext context = ExecutionContext.of(Configuration.empty());
        final UserRepository repository = mock(UserRepository.class);
        // The ConsumerContext is an anonymous subclass built on the same ExecutionContext that
        // objectProxy receives below.
        when(repository.find("42")).then(new ConsumerContext(context) {
        }.interaction("findUser", invocation -> new User("Alice", 30)));
        final RecordingContainerExecution<UserService> execution = Instantiation.objectProxy(
                new UserService(repository), "UserService", "shop", context);
        // This single call produces the one interaction context read at index 0 below.
        execution.augmentedProviderInstance.user("42");
        return new Pact(execution.provider, execution.consumer, List.of(),
                List.of(execution.interactionContexts.get(0).toInteraction(execution)));
    }

    @Test
    void uploadsPactsToTheBroker() {
        final Path store = Path.of("target", "broker");
        // Port 0 is passed in, and the port actually in use is read back through port().
        final PactBrokerStub broker = new PactBrokerStub(0, store);
        broker.start();
        try {
            new PactBrokerRepository<Pact>("http://localhost:" + broker.port()).add(recordPact());
        } finally {
            broker.stop();
        }
        // The stub stores the pact under consumer-provider name, and the file must hold both the
        // description and the recorded user.
        assertThat(Recording.file(store.resolve("shop-UserService.json"))).contains("\"description\":\"findUser\"",
                "\"name\":\"Alice\"");

        // The broker was stopped above, so this URL no longer answers and the upload must fail
        // with "Pact upload failed".
        final PactBrokerRepository<Pact> unreachable = new PactBrokerRepository<>("http://localhost:" + broker.port());
        assertThatThrownBy(() -> unreachable.add(recordPact())).hasMessage("Pact upload failed");
    }
}
