/*
 * Thin helpers over java.util.zip and java.util.jar for writing class bytes into a JAR.
 * createJarFileStream opens the output, and addZipEntry writes one entry whose size and CRC32 come
 * from createZipEntry.
 */
package com.oblano.tracy.cloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * <p>
 * JarTool Class. Common facade utility methods to work with JAR bytecode ZIP entries.
 * </p>
 * 
 */
public class JarTool {
    
	/**
	 * Size and CRC are taken from the whole array before anything is written.
	 */
	public static ZipEntry createZipEntry(byte[] classBytes, String entryName) {
		ZipEntry entry = new ZipEntry(entryName);
		entry.setSize(classBytes.length);
		CRC32 crc = new CRC32();
		crc.update(classBytes);
		entry.setCrc(crc.getValue());
        return entry;
	}
	
	/**
	 * Entries must be added one at a time in this order; closing the stream stays with the caller.
	 */
	public static void addZipEntry(ZipOutputStream zipStream, byte[] classBytes, String entryName) throws IOException {
        zipStream.putNextEntry(createZipEntry(classBytes, entryName));
		zipStream.write(classBytes);
		zipStream.closeEntry();
	}
	
	/**
	 * The caller owns the returned stream and must close it.
	 */
	public static JarOutputStream createJarFileStream(File jarLocation, Manifest manifest) throws IOException, FileNotFoundException {
		return new JarOutputStream(new FileOutputStream(jarLocation), manifest);
	}
}
