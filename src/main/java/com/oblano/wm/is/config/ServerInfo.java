/*
 * Looks up a server version: the no-argument accessor takes the properties file path from a system
 * property, and the one-argument form loads that file and returns its application.version entry.
 * It returns "6.1" when the path is null or the key is absent.
 */
package com.oblano.wm.is.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ServerInfo {
	
	// MEMBERS
	private static final String PROPERTY_IS_INIT="wm.server.init";
	
	
	// PUBLIC ACCESSORS
	public static String getServerVersion() {
		return getServerVersion(System.getProperty(PROPERTY_IS_INIT));
	}
	
	public static String getServerVersion(String filename) {
		String xResult="6.1";
		
		if(filename!=null) {
			Properties xServerInit=new Properties();
			FileInputStream xInput=null;
			try {
				xInput=new FileInputStream(filename);
				xServerInit.load(xInput);
				String xServerVersion=xServerInit.getProperty("application.version");
				if(xServerVersion!=null) {
					xResult=xServerVersion;
				}
			} catch (IOException ioe) {
				// A read failure is only printed to standard error, so the caller still gets the
				// default.
				System.err.println(ioe.getMessage());
			} finally {
				if(xInput!=null) {
					try {
						xInput.close();
					} catch (IOException ioe) {
						// Do nothing
					}
				}
			}
		}
		
		return xResult;
	}
}
