/*
 * Domain override choices whose toString returns the same text as the constant.
 */
package com.soldevia.rdm.security.impl;

public enum DomainOverrideOption {
	NONE("NONE"), IP_AND_PORT("IP_AND_PORT");

	private final String type;

	DomainOverrideOption(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return this.type;
	}
}
