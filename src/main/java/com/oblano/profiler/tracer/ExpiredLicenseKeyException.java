/*
 * License exception raised when the expiration date lies before the current time. It carries that
 * date so callers can report it.
 */
package com.oblano.profiler.tracer;

import java.util.Date;

public class ExpiredLicenseKeyException 
extends LicenseException
{
	private static final long serialVersionUID = 1L;

	public ExpiredLicenseKeyException(String message, Date expirationDate)
	{
		super(message);
		// The date can be null if a caller passes null; getExpirationDate returns whatever was
		// given here.
		mphExpirationDate = expirationDate; 
	}
	
	private Date mphExpirationDate = null;
	public Date getExpirationDate()
	{
		return mphExpirationDate; 
	}
}
