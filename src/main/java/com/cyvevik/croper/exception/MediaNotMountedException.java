/*
 * Checked exception that carries no message, cause or extra fields of its own.
 */
package com.cyvevik.croper.exception;

public class MediaNotMountedException extends Exception {

	private static final long serialVersionUID = 1L;

}
