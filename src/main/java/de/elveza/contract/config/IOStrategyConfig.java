package de.elveza.contract.config;

import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.io.InputStrategy;
import de.elveza.contract.io.OutputStrategy;

/**
 * Creates the strategies with which an execution context writes and reads interactions.
 */
public interface IOStrategyConfig {

    OutputStrategy createOutputStrategy(ExecutionContext context);

    InputStrategy createInputStrategy();
}
