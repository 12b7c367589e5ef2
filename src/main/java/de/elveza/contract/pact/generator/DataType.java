/*
 * Two enum constants, STRING and OBJECT, with no behaviour of their own.
 */
package de.elveza.contract.pact.generator;

public enum DataType {

	STRING, OBJECT;

}
