// Stand-in for the ANT library's AntInterfaceException (no ANT radio here): a refused radio call.
package com.dsi.ant.exception;

public class AntInterfaceException extends Exception {
	private static final long serialVersionUID = 1L;

	public AntInterfaceException(String message) {
		super(message);
	}
}
