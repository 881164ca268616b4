/*
 * Command-line tool that writes the profiler's class loader JAR to the single path given as its
 * argument. It chooses the transformation helper class by the running server version: versions
 * starting with "6.0" get IssprofClassLoaderTransformationHelper601, and all others get
 * IssprofClassLoaderTransformationHelper. It exits with status 1 on a wrong argument count and
 * with status 2 on any failure while building.
 */
package com.oblano.wm.is.profiler.intercept;

import com.oblano.tracy.cloader.JarBuilder;
import com.oblano.tracy.common.TracyLog;
import com.oblano.wm.is.config.ServerInfo;

import java.io.File;

/**
 * This class creates the JAR file with the Tracy ClassLoader.
 *
 */
public class IssprofJarBuilder
{
	/**
	 * Lazily filled caches of the two helper classes, each loaded by name only when first needed.
	 */
	static Class helper601Class;
	static Class helperClass;

    public static void main (String[] i_args)
    {
        if ( i_args.length != 1 ) {
            System.err.println("This application only accepts one argument: the name of the JAR file with the profiler's ClassLoader");
            System.exit(1);
        }
        else {
            String jarFileName = i_args[0];

            try {
                Class xTranformationHelper = null;
                
                String xServerVersion = ServerInfo.getServerVersion();
                TracyLog.info("Generator set for IS v"+xServerVersion);
                
                // Example: "6.0.1" selects the 601 helper while "6.1" does not; a null version
                // throws NullPointerException here and ends in exit status 2.
                if ( xServerVersion.startsWith("6.0") ) {
                	Class c = helper601Class;
                	if (c == null) {
                	    try {
                			    c = Class.forName("com.oblano.wm.is.profiler.intercept.IssprofClassLoaderTransformationHelper601");
                			  } catch (ClassNotFoundException e) {
                			    // The NoClassDefFoundError is caught by the Throwable handler
                			    // below, so a missing helper class also exits with status 2.
                			    throw new NoClassDefFoundError (e.getMessage());
                			  }
                			   helper601Class = c;
                	}
                	xTranformationHelper = helper601Class;
                }
                else {
                	Class c = helperClass;
                	if (c == null) {
                	    try {
                			    c = Class.forName("com.oblano.wm.is.profiler.intercept.IssprofClassLoaderTransformationHelper");
                			  } catch (ClassNotFoundException e) {
                			    throw new NoClassDefFoundError (e.getMessage());
                			  }
                			   helperClass = c;
                	}
                	xTranformationHelper = helperClass;
                }
                
                TracyLog.info("Generating Classloader JAR file: "+jarFileName);
                JarBuilder.buildClassLoaderJar(
                        new File(jarFileName),
                        xTranformationHelper );
                TracyLog.info("...JAR created sucessfuly.");
            }
            catch ( Throwable e ) {
                TracyLog.error("Error creating ClassLoader JAR: "+e);
                e.printStackTrace();
                System.exit(2);
            }
        }
    }

} /* End-of-class */
