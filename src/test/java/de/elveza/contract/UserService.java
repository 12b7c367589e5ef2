package de.elveza.contract;

/**
 * The provider of the tests: it greets the users that its repository finds.
 */
public class UserService {

    public interface UserRepository {
        User find(String id);
    }

    public record User(String name, int age) {
    }

    private final UserRepository repository;

    public UserService(final UserRepository repository) {
        this.repository = repository;
    }

    public User user(final String id) {
        return repository.find(id);
    }

    public String greeting(final String id) {
        return "Hello " + repository.find(id).name();
    }
}
