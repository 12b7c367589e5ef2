/*
 * Converts the library's Pact model into pact-jvm objects by presenting each recorded method call
 * as an HTTP exchange. mapPact hands every interaction to PactOutput.transformValue, which yields
 * a JSON object. The class and method name in that object form a GET path, the remaining
 * invocation fields form the request body, and the return value or thrown stack trace forms the
 * response body. The constants below are the field names looked up in that object. metaData adds
 * the spec version, tool versions and the recording transformations.
 */
package de.elveza.contract.repository.pact;

import au.com.dius.pact.core.model.Consumer;
import au.com.dius.pact.core.model.ContentType;
import au.com.dius.pact.core.model.OptionalBody;
import au.com.dius.pact.core.model.PactSpecVersion;
import au.com.dius.pact.core.model.Provider;
import au.com.dius.pact.core.model.ProviderState;
import au.com.dius.pact.core.model.Request;
import au.com.dius.pact.core.model.RequestResponseInteraction;
import au.com.dius.pact.core.model.RequestResponsePact;
import au.com.dius.pact.core.model.Response;
import au.com.dius.pact.core.model.generators.Generators;
import au.com.dius.pact.core.model.matchingrules.MatchingRulesImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.elveza.contract.Interaction;
import de.elveza.contract.Invocation;
import de.elveza.contract.interaction.CapturedInteraction;
import de.elveza.contract.pact.PactOutput;
import de.elveza.contract.transformation.MethodSerializer;
import de.elveza.contract.transformation.ReturnValueTransformation;
import de.elveza.contract.util.PomParsing;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Functions for mapping the domain model of this library to Pact model objects
 * of the {@code pact-jvm} library.
 */
public interface PactMapping {

   /**
    * These interface fields are initialised once, when PactMapping is first used, and must match
    * the keys produced by PactOutput.transformValue.
    */
   String OBJECT_REFERENCES_FIELD = PactOutput.ensureFieldName("objectReferences", Interaction.class);
   String PROVIDER_STATE_FIELD = PactOutput.ensureFieldName("providerState", Interaction.class);
   String DESCRIPTION_FIELD = PactOutput.ensureFieldName("description", Interaction.class);
   String CLAZZ_FIELD = PactOutput.ensureFieldName("clazz", Invocation.class);
   String METHOD_NAME_FIELD = PactOutput.ensureFieldName("methodName", Invocation.class);
   String PARAMETER_TYPES_FIELD = PactOutput.ensureFieldName("parameterTypes", Invocation.class);
   String ARGUMENTS_FIELD = PactOutput.ensureFieldName("arguments", Invocation.class);
   String RETURN_VALUE_FIELD = PactOutput.ensureFieldName("returnValue", Invocation.class);
   String THROWABLE_STACKTRACE_FIELD = PactOutput.ensureFieldName("throwableStackTrace", Invocation.class);

   /**
    * The pact-jvm constructor takes the provider before the consumer, the reverse of how filenames
    * elsewhere name them.
    */
   static RequestResponsePact mapPact(de.elveza.contract.Pact pact) {
      return new RequestResponsePact(new Provider(pact.provider.name), new Consumer(pact.consumer.name),
            mapInteractions(pact.interactions), metaData(pact.recordingTransformations));
   }

   private static List<au.com.dius.pact.core.model.Interaction> mapInteractions(List<Interaction> interactions) {
      return interactions.stream().map(PactMapping::mapInteraction).collect(Collectors.toList());
   }

   private static RequestResponseInteraction mapInteraction(Interaction rawInteraction) {
      // Only CapturedInteraction carries the context needed by transformValue; any other
      // Interaction type makes the whole pact mapping fail.
      if (!(rawInteraction instanceof CapturedInteraction)) {
         throw new IllegalArgumentException("Unexpected type " + rawInteraction.getClass());
      }
      final CapturedInteraction interaction = (CapturedInteraction) rawInteraction;
      // The cast throws ClassCastException if the transformed value is not a JSON object.
      final ObjectNode interactionNode = (ObjectNode) PactOutput.transformValue(interaction,
            interaction.interactionContext, interaction.containerExecution);
      // The description is passed twice, as the interaction description and as the constructor's
      // last argument. mapRequest runs before mapResponse here, which is why requestBody must work
      // on a copy.
      return new RequestResponseInteraction(interaction.description, mapProviderStates(interactionNode),
            mapRequest(interactionNode), mapResponse(interactionNode), interaction.description);
   }

   private static List<ProviderState> mapProviderStates(final JsonNode interactionNode) {
      final JsonNode providerStateNode = interactionNode.get(PROVIDER_STATE_FIELD);
      // Both an absent field and an explicit JSON null yield no provider state. Any other value
      // becomes one ProviderState whose name is that value pretty-printed, so {"user":"a"} gives a
      // multi-line name.
      if (isMissingOrNull(providerStateNode)) {
         return List.of();
      } else {
         return List.of(new ProviderState(providerStateNode.toPrettyString()));
      }
   }

   private static Request mapRequest(final ObjectNode interactionNode) {
      // If the field is absent, get returns null and this throws NullPointerException. For class
      // "Repo" and method "find" the path is /Repo/find.
      final String clazz = interactionNode.get(CLAZZ_FIELD).textValue();
      final String methodName = interactionNode.get(METHOD_NAME_FIELD).textValue();
      return new Request("GET", "/" + clazz + "/" + methodName, Map.of(),
            Map.of("Content-Type", List.of("application/json")), requestBody(interactionNode), new MatchingRulesImpl(),
            new Generators());
   }

   private static OptionalBody requestBody(final ObjectNode interactionNode) {
      // Removing fields from the original node would drop the return value and stack trace that
      // mapResponse reads afterwards.
      final ObjectNode bodyInput = interactionNode.deepCopy();
      bodyInput.remove(PROVIDER_STATE_FIELD);
      bodyInput.remove(DESCRIPTION_FIELD);
      bodyInput.remove(RETURN_VALUE_FIELD);
      bodyInput.remove(THROWABLE_STACKTRACE_FIELD);
      // Any other field left in the node throws IllegalArgumentException. A new field on
      // Interaction or Invocation must therefore be removed above or allowed here.
      ensureOnlyFieldNames(bodyInput, OBJECT_REFERENCES_FIELD, CLAZZ_FIELD, METHOD_NAME_FIELD, PARAMETER_TYPES_FIELD,
            ARGUMENTS_FIELD);
      return body(bodyInput);
   }

   private static void ensureOnlyFieldNames(final ObjectNode node, final String... validFieldNames) {
      final List<String> validFieldNamesList = Arrays.asList(validFieldNames);
      node.fieldNames().forEachRemaining(fieldName -> {
         if (!validFieldNamesList.contains(fieldName)) {
            throw new IllegalArgumentException("Unexpected field name " + fieldName);
         }
      });
   }

   private static Response mapResponse(final JsonNode interactionNode) {
      final JsonNode returnValueNode = interactionNode.get(RETURN_VALUE_FIELD);
      // A return value takes precedence over a stack trace. An explicit JSON null counts as
      // absent, so a call with neither gives 200 with no body.
      if (isPresent(returnValueNode)) {
         return response(200, returnValueNode);
      }
      final JsonNode stackTraceNode = interactionNode.get(THROWABLE_STACKTRACE_FIELD);
      if (isPresent(stackTraceNode)) {
         return response(500, stackTraceNode);
      }
      return response(200, OptionalBody.missing());
   }

   private static Response response(final int statusCode, final JsonNode bodyNode) {
      return response(statusCode, body(bodyNode));
   }

   private static Response response(final int statusCode, final OptionalBody body) {
      return new Response(statusCode, Map.of("Content-Type", List.of("application/json")), body, new MatchingRulesImpl(),
            new Generators());
   }

   private static OptionalBody body(final JsonNode bodyNode) {
      // The body is the node's pretty-printed JSON in UTF-8, tagged with the JSON content type.
      return OptionalBody.body(bodyNode.toPrettyString().getBytes(StandardCharsets.UTF_8), ContentType.getJSON());
   }

   static Map<String, Object> metaData(List<ReturnValueTransformation> recordingTransformations) {
      // Map.of rejects null values, so a null version from PomParsing throws NullPointerException.
      // The specification version is always reported as V3 here.
      return Map.of("pactSpecification", Map.of("version", PactSpecVersion.V3.versionString()), "pact-jvm",
            Map.of("version", PomParsing.pactJvmVersion()), "java-contract",
            Map.of("version", PomParsing.javaContractVersion()), "recordingTransformations",
            toMap(recordingTransformations));

   }

   private static List<Map<String, String>> toMap(final List<ReturnValueTransformation> recordingTransformations) {
      // Each transformation is recorded only by its method descriptor, as a one-entry map under
      // "method"; no transformations give an empty list.
      return recordingTransformations.stream()
            .map(transformation -> Map.of("method", MethodSerializer.methodDescriptor(transformation.method)))
            .collect(Collectors.toList());
   }

   private static boolean isPresent(final JsonNode node) {
      return !isMissingOrNull(node);
   }

   private static boolean isMissingOrNull(final JsonNode node) {
      // The null check covers a field absent from the node, and isNull covers a field explicitly
      // set to JSON null.
      return node == null || node.isNull();
   }

}
