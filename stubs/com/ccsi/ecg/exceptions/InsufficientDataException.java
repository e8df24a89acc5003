// Stand-in for the missing library class com.ccsi.ecg.exceptions.InsufficientDataException,
// written from the project's calls.
package com.ccsi.ecg.exceptions;

/**
 * Checked exception of the ECG model and analysis.
 */
public class InsufficientDataException extends Exception
{
	private static final long serialVersionUID = 1L;
}
