/*
 * Declares the steps a recorder can customise: how a recorded method's arguments and return value
 * are wrapped, how an interaction is completed from its context, which Jackson module serializes
 * participants, and how an interaction becomes a JSON object node.
 */
package de.elveza.contract.io;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.elveza.contract.Interaction;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingContainerExecution;
import de.elveza.contract.interaction.InteractionContext;
import de.elveza.contract.invocation.InvocationContext;
import de.elveza.contract.provider.Wrapper;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

public interface CaptureStrategy {

    Object[] wrapArguments(Method methodToRecord, Object[] args, InvocationContext context,
            Wrapper wrapper);

    Interaction fromInteractionContext(InteractionContext interactionContext, Interaction interaction);

    /**
     * Receives the AtomicReference holders rather than their current values, so anything built
     * from the module can read whatever value is set in them later.
     */
    Module serializerModule(AtomicReference<InteractionContext> interactionContext,
            AtomicReference<RecordingContainerExecution<?>> containerExecution,
            ExecutionContext context);

    Object wrapReturnValue(Method methodToRecord, Object returnValue, InvocationContext context,
            Wrapper wrapper);

    /**
     * The caller supplies the pact mapper, so implementations decide which parts it writes and
     * which they write themselves.
     */
    ObjectNode serializeInteraction(Interaction interaction, ObjectMapper pactMapper);
}
