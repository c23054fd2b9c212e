package com.zerog.ia.api.pub;

/**
 * Stand-in for the installer runtime's error-reporting service. It gathers one log entry and
 * log() writes it to the installer log, which is the console here.
 */
public class CustomError {
	private String description;
	private StringBuffer details = new StringBuffer();

	public void setLogDescription(String description) {
		this.description = description;
	}

	public void setRemedialText(String remedy) {
		details.append("  Remedy: ").append(remedy).append(System.lineSeparator());
	}

	public void appendError(String error, int level) {
		details.append("  Error (").append(level).append("): ").append(error).append(System.lineSeparator());
	}

	public void appendMessage(String message) {
		details.append("  ").append(message).append(System.lineSeparator());
	}

	/**
	 * Writes the entry gathered since the last call, if any, and starts a new one.
	 */
	public void log() {
		if (description != null || details.length() > 0) {
			System.out.print((description != null ? description + System.lineSeparator() : "") + details);
		}
		description = null;
		details = new StringBuffer();
	}
}
