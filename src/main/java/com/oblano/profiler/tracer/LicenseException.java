/*
 * Checked exception that carries only a message and adds no fields.
 */
package com.oblano.profiler.tracer;

public class LicenseException 
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicenseException(String message)
	{
		super(message);
	}
}
