/*
 * Message-only subtype of InvalidLicenseKeyException, caught by any handler for it or for
 * LicenseException.
 */
package com.oblano.profiler.tracer;

public class InvalidLicenseKeyDataException 
	extends InvalidLicenseKeyException
{

	private static final long serialVersionUID = 1L;

	public InvalidLicenseKeyDataException(String message)
	{
		super(message);
	}
	
}
