/*
 * Records interactions with arguments and return values passed through Wrapping together with id
 * builders derived from the recorded method, and attaches to each interaction references to the
 * executions embedded in its context. The serializer module installs a bean serializer modifier
 * that maps every distinct participant class to one shared reference serializer.
 * serializeInteraction then hands the whole interaction to the pact mapper in a single conversion.
 */
package de.elveza.contract.io;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.elveza.contract.Interaction;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingContainerExecution;
import de.elveza.contract.interaction.InteractionContext;
import de.elveza.contract.invocation.InvocationContext;
import de.elveza.contract.object.IdBuilder;
import de.elveza.contract.object.ObjectReference;
import de.elveza.contract.pact.PactOutput;
import de.elveza.contract.pact.reference.ProviderInstanceReferenceBeanSerializerModifier;
import de.elveza.contract.pact.reference.ProviderInstanceReferenceSerializer;
import de.elveza.contract.provider.MethodIdentification;
import de.elveza.contract.provider.Wrapper;
import de.elveza.contract.provider.Wrapping;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ObjectReferencesCapture implements OutputStrategy {

    @Override
    public Object[] wrapArguments(final Method methodToRecord, final Object[] args,
            final InvocationContext context, final Wrapper wrapper) {
        // One id builder per parameter, in declaration order, matching the positions of the
        // arguments in args.
        return Wrapping.wrapArrayElements(wrapper, context, args,
                firstArgumentOccurrences(methodToRecord));
    }

    @Override
    public Object wrapReturnValue(final Method methodToRecord, final Object returnValue,
            final InvocationContext context, final Wrapper wrapper) {
        // The return value's id builder is built from the method's name and parameters together.
        return Wrapping.wrapObject(wrapper, context, returnValue,
                new IdBuilder(MethodIdentification.getMethodNameAndParameters(methodToRecord)));
    }

    @Override
    public Interaction fromInteractionContext(final InteractionContext interactionContext,
            final Interaction interaction) {
        // Returns the interaction produced by withObjectReferences, filled from the context's
        // embedded executions.
        return interaction.withObjectReferences(objectReferences(interactionContext));
    }

    @Override
    public Module serializerModule(final AtomicReference<InteractionContext> interactionContext,
            final AtomicReference<RecordingContainerExecution<?>> containerExecution,
            final ExecutionContext context) {
        final SimpleModule module = new SimpleModule(PactOutput.class.getSimpleName());
        final ProviderInstanceReferenceSerializer serializer = new ProviderInstanceReferenceSerializer(
                interactionContext, containerExecution);
        // distinct() is required because Collectors.toMap throws IllegalStateException on a
        // duplicate key, so two participants of the same class would otherwise fail here.
        final Map<Class<?>, ProviderInstanceReferenceSerializer> instanceSerializers = context
                .getParticipants().stream().map(Object::getClass).distinct()
                .collect(Collectors.toMap(Function.identity(), unused -> serializer));
        final ProviderInstanceReferenceBeanSerializerModifier modifier = new ProviderInstanceReferenceBeanSerializerModifier(
                instanceSerializers);
        module.setSerializerModifier(modifier);
        return module;
    }

    /**
     * Example: for save(Customer c) compiled without the -parameters flag, reflection names the
     * parameter arg0, so the builder gets "save(arg0" and ")".
     */
    private static IdBuilder[] firstArgumentOccurrences(final Method method) {
        final String methodName = method.getName();
        return Arrays.stream(method.getParameters())
                .map(parameter -> new IdBuilder(methodName + "(" + parameter.getName(), ")"))
                .toArray(IdBuilder[]::new);
    }

    private static Set<ObjectReference> objectReferences(
            final InteractionContext interactionContext) {
        // The LinkedHashSet drops references that are equal while keeping the order of the
        // embedded executions.
        return interactionContext.getEmbeddedExecutions().stream()
                .map(execution -> execution.toObjectReference())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public ObjectNode serializeInteraction(final Interaction interaction,
            final ObjectMapper pactMapper) {
        // Unlike JsonCapture, no separate payload mapper is used; the pact mapper converts the
        // interaction as one bean, arguments and return value included.
        return pactMapper.valueToTree(interaction);
    }
}
