/*
 * Lets implementing types turn a set of embedded executions into pacts, all built from one shared
 * context.
 */
package de.elveza.contract.execution;

import de.elveza.contract.pact.Pact;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public interface ExecutionContainer {

    default Set<Pact> pactsToEmbed(final Set<Execution<?>> embeddedExecutions, final ExecutionContext context) {
        // A LinkedHashSet keeps the input set's iteration order and drops any pact equal to one
        // already collected.
        return embeddedExecutions.stream()//
                .map(execution -> execution.toPact(context))//
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

}
