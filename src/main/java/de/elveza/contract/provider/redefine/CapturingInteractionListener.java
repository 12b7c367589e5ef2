package de.elveza.contract.provider.redefine;

public class CapturingInteractionListener {
}
