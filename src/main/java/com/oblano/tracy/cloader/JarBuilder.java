/*
 * Reads the java.lang.ClassLoader class file as a resource from the parent of the system class
 * loader. It passes those bytes through ClassLoaderTransformer.instrumentedClassBytes and writes
 * the result as the only class entry of a new JAR with a small manifest. The two
 * buildClassLoaderJar overloads differ only in which transformer class the patched code will call.
 * main is a command-line wrapper around the default overload. instrumentedClassBytes logs a
 * failure and hands back the unchanged bytes, so a JAR is still written when patching fails.
 */
package com.oblano.tracy.cloader;

import com.oblano.tracy.common.ClassTool;
import com.oblano.tracy.common.TracyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipOutputStream;

/**
 * <p>
 * JarBuilder Class. Utility class to build (runtime) replacement Classloader JAR files.
 * </p>
 *
 */
public class JarBuilder {
    
    /**
     * The same name is used to look up the class file and as the JAR entry name, so the patched
     * class sits at the path it was read from.
     */
    public static final String CLASS_LOADER_RESOURCE_NAME = 
        ClassTool.resourceNameForClass("java.lang.ClassLoader");
    
    /**
     * Only sets the chunk size of each read in toByteArray; the assembled result does not depend
     * on it.
     */
    private static final int BUF_SIZE = 2048;
    /**
     * Read once at class initialisation and recorded only in the manifest's Created-by attribute.
     */
    private static final String JAVA_VERSION = System.getProperty("java.version");
    private static final String MANIFEST_VERSION = "1.0"; 
    
    /**
     * <p>
     * Builds Classloader JAR.
     * </p>
     * <p>
     * Modifies the runtime 'internal' JDK ClassLoader using 
     * {@link ClassLoaderTransformer#DEFAULT_INSTRUMENTATION_HELPER_CLASS_INTERNALNAME} 
     * as the transformer class. 
     * </p>
     * @param jarNewLocation
     * @throws IOException 
     */
    public static void buildClassLoaderJar(File jarNewLocation) throws IOException {
        byte[] clBytes = getClassLoaderBytes();
        // If patching throws, the original bytes come back here, so the JAR then holds an
        // unmodified ClassLoader.
        clBytes = ClassLoaderTransformer.instrumentedClassBytes(clBytes);
        createClassLoaderJar(clBytes, jarNewLocation);
    }
    
    /**
     * <p>
     * Builds Classloader JAR.
     * </p>
     * <p>
     * Modifies the runtime 'internal' JDK ClassLoader using 
     * the param transformer class as the transformer. 
     * </p>
     * @param jarNewLocation
     * @throws IOException 
     */
    public static void buildClassLoaderJar(File jarNewLocation, Class loadingTransformerClass) throws IOException {
        byte[] clBytes = getClassLoaderBytes();
        clBytes = ClassLoaderTransformer.instrumentedClassBytes(clBytes, loadingTransformerClass);
        createClassLoaderJar(clBytes, jarNewLocation);
    }
    
	public static void main(String[] args) {
	    // Exit code 1 means a wrong argument count; exit code 2 means any failure while building.
	    if (args.length != 1) {
	        String errorMsg = "This application only accepts one argument: the name of the JAR file with the patched ClassLoader";
	        TracyLog.error(errorMsg);
	    	System.err.println(errorMsg);
	        System.exit(1);
	    } else {
            String fileName = args[0];
            try {
            	TracyLog.info("Generating Classloader JAR file: " + fileName);
    	    	buildClassLoaderJar(new File(fileName));
        		TracyLog.info("...JAR created sucessfuly.");
    	    } catch(Throwable errorCreating) {
    	        TracyLog.error("Error creating ClassLoader JAR: " + errorCreating);
    	        errorCreating.printStackTrace();
    	        System.exit(2);
    	    }
	    }
	}
	
	protected static byte[] getClassLoaderBytes() throws IOException {
	    ClassLoader realCL = topClassLoader();
        InputStream stream = realCL.getResourceAsStream(CLASS_LOADER_RESOURCE_NAME);
        try {
            return toByteArray(stream);
        } finally {
            // Closed in finally so the resource stream is released even when reading fails.
            stream.close();
        }
	}
	
	protected static void createClassLoaderJar(byte[] classBytes, File jarLocation) throws IOException {
		// An existing read-only file is rejected before anything is opened; a missing file passes
		// and is created by the output stream.
		if (jarLocation.exists() && !jarLocation.canWrite()) {
		    throw new IllegalArgumentException("Can not write to " + jarLocation.getCanonicalPath());
		}
		
		ZipOutputStream zipStream = JarTool.createJarFileStream(jarLocation, newManifest());
		try {
			JarTool.addZipEntry(zipStream, classBytes, CLASS_LOADER_RESOURCE_NAME);
		} finally {
			zipStream.close();
		}
	}
	
	protected static byte[] toByteArray(InputStream stream) throws IOException {
	    ByteArrayOutputStream writer = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUF_SIZE];
        // Loops until read returns -1 at end of stream; a 5000-byte class is copied as chunks of
        // 2048, 2048 and 904 bytes.
        for(int bytesRead = stream.read(buffer); bytesRead > 0; bytesRead = stream.read(buffer)) {
            writer.write(buffer, 0, bytesRead);
        }
        return writer.toByteArray();
	}
	
	private static Manifest newManifest() {
		Manifest manifest = new Manifest();
		Attributes mainAttrs = manifest.getMainAttributes();
		mainAttrs.putValue(Attributes.Name.MANIFEST_VERSION.toString(), MANIFEST_VERSION);
		// The value is the fixed tool label followed by the running JVM's java.version property in
		// brackets.
		mainAttrs.putValue("Created-by", "Oblano Tracy [java " + JAVA_VERSION + ']');
		return manifest;
	}
	
	private static ClassLoader topClassLoader() {
		return ClassLoader.getSystemClassLoader().getParent();
	}
	
}
