package com.zerog.ia.installer.util;

/**
 * Stand-in for the installer designer's message with #NAME# placeholders.
 */
public class IAStatement {
	private String text;

	public IAStatement(String text) {
		this.text = text;
	}

	public void setVariable(String name, String value) {
		text = text.replace(name, String.valueOf(value));
	}

	public String toString() {
		return text;
	}
}
