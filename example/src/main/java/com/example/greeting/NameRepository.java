package com.example.greeting;

/**
 * The collaborator of GreetingService; the consumer test mocks it.
 */
public interface NameRepository {

    String nameOf(String id);

}
