/*
 * License exception for an unusable key, and the base of the corrupt-key and key-data subtypes.
 */
package com.oblano.profiler.tracer;

public class InvalidLicenseKeyException 
	extends LicenseException
{

	private static final long serialVersionUID = 1L;

	public InvalidLicenseKeyException(String message)
	{
		super(message);
	}
}
