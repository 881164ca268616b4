/*
 * Invalid-key exception subtype that carries only a message. It can be caught as
 * InvalidLicenseKeyException or LicenseException.
 */
package com.oblano.profiler.tracer;

public class CorruptLicenseKeyException 
	extends InvalidLicenseKeyException
{

	private static final long serialVersionUID = 1L;

	public CorruptLicenseKeyException(String message)
	{
		super(message);
	}
}
