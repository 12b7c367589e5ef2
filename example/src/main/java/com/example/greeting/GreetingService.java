package com.example.greeting;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * The provider: greets the user with the given id, e.g. "Hello Alice (at 13:05:12)".
 */
public class GreetingService {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final NameRepository repository;

    public GreetingService(final NameRepository repository) {
        this.repository = repository;
    }

    public String greeting(final String id) {
        return "Hello " + repository.nameOf(id) + " (at " + LocalTime.now().format(TIME) + ")";
    }

}
