/*
 * Turns the reports collected by a Mockito mock's listener into Interaction records.
 * getInteractions reads that report list from the execution's providerMemento. It gathers the
 * sequence numbers of the invocations Mockito still lists for providerInstance, then keeps, in
 * recorded order, only the reports whose invocation carries one of those numbers. Each kept report
 * is mapped to an Interaction whose return value has gone through the recording transformations.
 * providerMemento must be the list built by mocked Instantiation, and providerInstance the mock it
 * observed.
 */
package de.elveza.contract.provider.mocked;

import de.elveza.contract.Interaction;
import de.elveza.contract.execution.Execution;
import de.elveza.contract.transformation.ReturnValueTransformation;
import de.elveza.contract.transformation.Transformation;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mockito.Mockito;
import org.mockito.invocation.Invocation;
import org.mockito.listeners.MethodInvocationReport;

public interface InteractionRecording {

	static <T> List<Interaction<T>> getInteractions(final Execution<T> execution) {
		@SuppressWarnings("unchecked")
		final List<MethodInvocationReport> memento = (List<MethodInvocationReport>) execution.providerMemento;
		// A set makes each per-report membership check a hash lookup rather than a scan.
		final Set<Integer> sequenceNumbersOfNonStubbingInvocations = getSequenceNumbersOfNonStubbingInvocations(execution.providerInstance);
		// Filtering a stream of the memento keeps the listener's call order in the result.
		return getInvocationReportsForNonStubbingSequenceNumbers(memento, sequenceNumbersOfNonStubbingInvocations)
				.map(interactionCreator(execution.recordingTransformations))
				.collect(Collectors.toList());
	}

	static <T> Set<Integer> getSequenceNumbersOfNonStubbingInvocations(T providerInstance) {
		return Mockito.mockingDetails(providerInstance).getInvocations().stream().map(Invocation::getSequenceNumber)
				.collect(Collectors.toSet());
	}

	static Stream<MethodInvocationReport> getInvocationReportsForNonStubbingSequenceNumbers(
			final List<MethodInvocationReport> memento,
			final Set<Integer> sequenceNumbersOfNonStubbingInvocations) {
		return memento.stream().filter(
				report -> hasNonStubbingSequenceNumber(report, sequenceNumbersOfNonStubbingInvocations)
				);
	}

	static boolean hasNonStubbingSequenceNumber(final MethodInvocationReport report, final Set<Integer> sequenceNumbersOfNonStubbingInvocations) {
		// Reports from calls that Mockito no longer lists for the mock fail this test and are
		// dropped.
		int sequenceNumber = ((Invocation) report.getInvocation()).getSequenceNumber();
		return sequenceNumbersOfNonStubbingInvocations.contains(sequenceNumber);
	}

	static <T> Function<MethodInvocationReport,Interaction<T>> interactionCreator(List<ReturnValueTransformation> recordingTransformations) {
		return report -> {
			final Invocation invocation = (Invocation) report.getInvocation();
			@SuppressWarnings("unchecked")
			final Class<T> clazz = (Class<T>) Mockito.mockingDetails(invocation.getMock()).getMockCreationSettings().getTypeToMock();
			// Only the return value is transformed; the raw arguments are stored as Mockito
			// captured them.
			final Object transformedReturnValue = Transformation.transformReturnValue(report.getReturnedValue(), recordingTransformations);
			return new Interaction<T>(clazz, invocation.getMethod().getName(), invocation.getMethod().getParameterTypes(), invocation.getRawArguments(), transformedReturnValue, null);
		};
	}

}
