// Stand-in for the missing library class com.ccsi.ecg.io.exceptions.InvalidECGFormatException,
// written from the project's calls.
package com.ccsi.ecg.io.exceptions;

import java.io.IOException;

/**
 * A document that is not an ECG file of the XML format. It is an IOException, so every caller of
 * the loader handles it.
 */
public class InvalidECGFormatException extends IOException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong
	 */
	public InvalidECGFormatException(String message)
	{
		super(message);
	}
}
