/*
 * Command-line tool that writes a wrapper properties file with one native library path entry and
 * one or two JVM argument entries. Each entry is numbered after the highest index already used in
 * a source configuration file and in every file that source reaches through #include lines. main
 * first checks the server version, then collects file names with getConfigurationFileNames and
 * loads them into Settings, which finds the highest existing indexes. It then draws successive
 * indexes from Settings while building the body. Failures exit with code 1, 2 or 3.
 */
package com.oblano.wm.is.config;

import com.oblano.tracy.common.TracyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WrapperBuilder {
	// PUBLIC METHODS
	/**
	 * @param args Arguments must be: 1) the native libraries path; 2) arguments to be added to the JVM; 3) the configuration file to scan; and 4) the name of the wrapper file.
	 */
	public static void main(String[] args) {
		if(args.length!=4) {
			TracyLog.error("This application accepts exactly four arguments: 1) the native libraries path; 2) arguments to be added to the JVM; 3) the configuration file to scan; and 4) the name of the wrapper file.");
			System.exit(2);
			return;
		}
		
		VersionNumber xServerVersion=null;
		
		try {
			// A version part that is not a number makes VersionNumber throw NumberFormatException,
			// which exits with code 1.
			xServerVersion=new VersionNumber(ServerInfo.getServerVersion());
		} catch (Throwable e) {
			TracyLog.error(new StringBuffer("Error getting server version: ").append(e).toString());
			e.printStackTrace();
			System.exit(1);
		}
		
		VersionNumber xWm8_2=new VersionNumber("8.2");
		VersionNumber xWm9_6=new VersionNumber("9.6");
		VersionNumber xJVM_1_8=new VersionNumber("1.8");
		// Servers older than 8.2 get no wrapper file; the "6.1" default from ServerInfo lands
		// here, since 6 < 8 decides the comparison.
		if(xServerVersion.compareTo(xWm8_2)<0) {
			return;
		}
		
		String xLibPath=args[0];
		String xJvmArg=args[1];
		String xSourceFilename=args[2];
		String xTargetFilename=args[3];
		
		try {
			String[] xConfigurationFileNames=getConfigurationFileNames(xSourceFilename, xTargetFilename);
			WrapperBuilder xInstance=new WrapperBuilder();
			WrapperBuilder.Settings xWrapperSettings=xInstance.new Settings(xConfigurationFileNames);
			// Each index is one above the highest found, so existing keys
			// wrapper.java.additional.1 to 3 make this 4.
			int xLibPathOrderNo=xWrapperSettings.getNextLibPathIndex();
			int xJvmArgOrderNo=xWrapperSettings.getNextJvmArgIndex();
			String xEOF=System.getProperty("line.separator", "\n");
			// The stripquotes flag must carry the same index as the JVM argument it belongs to.
			String xWrapperBody=new StringBuffer("#encoding=UTF-8")
												.append(xEOF)
												.append("wrapper.java.library.path.")
												.append(xLibPathOrderNo)
												.append("=")
												.append(xLibPath)
												.append(xEOF)
												.append("wrapper.java.additional.")
												.append(xJvmArgOrderNo)
												.append("=")
												.append(xJvmArg)
												.append(xEOF)
												.append("wrapper.java.additional.")
												.append(xJvmArgOrderNo)
												.append(".stripquotes=TRUE")
												.append(xEOF)
												.toString();
			
			// The test is strictly greater, so "9.6.0" reads as {9, 6, 0}, compares equal to 9.6
			// (trailing zeros are ignored), and gets no extra option.
			if(xServerVersion.compareTo(xWm9_6)>0) {
				JavaVersion xJV=new WrapperBuilder().new JavaVersion();
				String xJVMOption=null;
				
				// A specification version of "17" reads as {17}, and 17 > 1 picks -noverify; "1.7"
				// reads as {1, 7}, is below {1, 8} and picks -XX:-UseSplitVerifier.
				if(xJV.getVersion().compareTo(xJVM_1_8)>=0) {
					xJVMOption="-noverify";
				} else {
					xJVMOption="-XX:-UseSplitVerifier";
				}
				
				// A second call is needed so this entry takes the index after the one used for the
				// command-line JVM argument.
				xJvmArgOrderNo=xWrapperSettings.getNextJvmArgIndex();
				xWrapperBody=new StringBuffer(xWrapperBody)
									.append("wrapper.java.additional.")
									.append(xJvmArgOrderNo)
									.append("=")
									.append(xJVMOption)
									.append(xEOF)
									.append("wrapper.java.additional.")
									.append(xJvmArgOrderNo)
									.append(".stripquotes=TRUE")
									.append(xEOF)
									.toString();
			}
			
			File xWrapperFile=new File(xTargetFilename);
			OutputStream xOS=null;
			try {
				// FileOutputStream truncates an existing target, so the wrapper is rewritten on
				// every run.
				xOS=new FileOutputStream(xWrapperFile);
				// Written in UTF-8, as the header declares.
				byte[] xWrapperBytes=xWrapperBody.getBytes("UTF-8");
				xOS.write(xWrapperBytes, 0, xWrapperBytes.length);
			} finally {
				try {
					if(xOS!=null) {
						xOS.close();
					}
				} catch(IOException ioe) {
					// Do nothing
				}
			}
		} catch (Throwable e) {
			TracyLog.error(new StringBuffer("Error creating configuration wrapper: ").append(e).toString());
			e.printStackTrace();
			System.exit(3);
		}
	}
	
	
	// PRIVATE METHODS
	private static String[] getConfigurationFileNames(String sourceFilename, String targetFilename) throws IOException {
		Vector xWorkResults=new Vector();
		
		// The source comes first and includes follow in discovery order. loadProperties reads them
		// in this order, so a key defined again in a later file replaces the earlier value.
		xWorkResults.add(sourceFilename);
		findConfigurationFileNames(xWorkResults, sourceFilename, targetFilename);
		
		return (String[]) xWorkResults.toArray(new String[0]);
	}
	
	private static void findConfigurationFileNames(Vector target, String sourceFilename, String targetFilename) throws IOException {
		InputStream xIS=null;
		File xSourceFile=new File(sourceFilename);
		File xTargetFile=new File(targetFilename);
		
		xSourceFile=xSourceFile.getAbsoluteFile();
		xTargetFile=xTargetFile.getAbsoluteFile();
		
		// Comparing absolute paths keeps the wrapper being written from being scanned for includes
		// even when it is named through a different relative path.
		if(xSourceFile.equals(xTargetFile)) {
			// Source and target file must be different. If the
			// source file does not exist, cannot have
			// configuration files
			return;
		}
		// A missing source still stays in the list; only its includes are skipped, and Settings
		// skips loading it as well.
		if((!xSourceFile.exists())||(!xSourceFile.isFile())) {
			return;
		}
		
		Vector xResult=new Vector();
		String xFileContent=null;
		
		try {
			xIS=new FileInputStream(sourceFilename);
			ByteArrayOutputStream xOutStream=new ByteArrayOutputStream();
			byte[] xReadBuffer=new byte[4096];
			int xReadCount=0;
			
			while((xReadCount=xIS.read(xReadBuffer))>0) {
				xOutStream.write(xReadBuffer, 0, xReadCount);
			}
			// Bytes are decoded with the platform default charset.
			xFileContent=new String(xOutStream.toByteArray());
		} finally {
			try {
				if(xIS!=null) {
					xIS.close();
				}
			} catch (IOException ex) {
				// Do nothing
			}
		}
		
		if(xFileContent!=null) {
			// Group 2 is the rest of the line after #include and its whitespace, taken as written.
			// It is opened relative to the working directory, not to the including file.
			Pattern xPattern=Pattern.compile("^(#include\\s+)(.*)$", Pattern.MULTILINE);
			Matcher xMatcher=xPattern.matcher(xFileContent);
			
			// A file already listed is not taken again, so files that include each other end the
			// recursion.
			for(boolean xIsFound=xMatcher.find(); xIsFound; xIsFound=xMatcher.find(xMatcher.end(2))) {
				// Names are compared as written, not as resolved paths.
				if(!target.contains(xMatcher.group(2))) {
					xResult.add(xMatcher.group(2));
				}
			}
		}
		
		if(xResult.size()>0) {
			// New names go into target before recursing, so the nested calls see them and do not
			// take them again.
			target.addAll(xResult);
			
			for(Enumeration xEnum=xResult.elements(); xEnum.hasMoreElements(); ) {
				findConfigurationFileNames(target, (String) xEnum.nextElement(), targetFilename);
			}
		}
	}
	
	/**
	 * Returns the first index from startIndex that has no property; with keys p1 and p2 and a
	 * start of 1, it returns 3, and a gap stops the scan.
	 */
	private static int getNextIndex(Properties source, String propertyName, int startIndex) {
		int xResult=startIndex;
		String xValue=null;
		
		while(true) {
			xValue=source.getProperty(new StringBuffer(String.valueOf(propertyName)).append(xResult).toString());
			
			if(xValue==null) {
				break;
			}
			
			xResult++;
		}
		
		return xResult;
	}
	
	// INNER CLASSES
	private class Settings {
		// CONSTANTS
		public static final String PREFIX_LIBPATH="wrapper.java.library.path.";
		public static final String PREFIX_JVMARG="wrapper.java.additional.";
		
		// MEMBERS
		private Properties mConfigProperties=new Properties();
		/**
		 * Each counter holds the highest index seen, starting at 0, so with no existing keys the
		 * first index handed out is 1.
		 */
		private int mLibPathIndex=0;
		private int mJvmArgIndex=0;
		
		
		// CONSTRUCTORS
		private Settings() {
			super();
		}

		private Settings(String[] fileNames) throws IOException {
			super();
			// File names must be set before init, because loadProperties reads them through
			// getFileNames.
			setFileNames(fileNames);
			init();
		}

		
		// PROPERTIES
		private String[] mFileNames=null;
		public String[] getFileNames() {
			return mFileNames;
		}

		protected void setFileNames(String[] newValue) {
			mFileNames = newValue;
		}

		
		// PUBLIC METHODS
		public int getNextLibPathIndex() {
			// Pre-increment means every call hands out a new, higher index.
			return ++mLibPathIndex;
		}
		
		public int getNextJvmArgIndex() {
			return ++mJvmArgIndex;
		}
		
		
		// PRIVATE METHODS
		private void init() throws IOException {
			loadProperties();
			calculateInitialIndexes();
		}
		
		private void loadProperties() throws IOException {
			String[] xConfigurationFileNames=getFileNames();
			
			if(xConfigurationFileNames!=null) {
				for(int xIdx=0; xIdx<xConfigurationFileNames.length; xIdx++) {
					File xPropertiesFile=new File(xConfigurationFileNames[xIdx]);
					
					if((xPropertiesFile.exists())&&(xPropertiesFile.isFile())) {
						InputStream xIS=null;
						
						try {
							xIS=new FileInputStream(xPropertiesFile);
							// All files load into one Properties object, so a duplicate key keeps
							// the value from the last file.
							mConfigProperties.load(xIS);
						} finally {
							try {
								if(xIS!=null) {
									xIS.close();
								}
							} catch (IOException ex) {
								// Do nothing
							}
						}
					}
				}
			}
		}
		
		/**
		 * Only the highest numeric suffix counts, so keys 1 and 5 lead to 6. A key such as
		 * wrapper.java.additional.2.stripquotes fails parseInt and is ignored.
		 */
		private void calculateInitialIndexes() {
			Set xKeys=mConfigProperties.keySet();
			Iterator xItr=xKeys.iterator();
			String xItem=null;
			
			int xIndexValue=0;
			
			while(xItr.hasNext()) {
				xItem=(String) xItr.next();
				if(xItem!=null) {
					try {
						if(xItem.startsWith(PREFIX_LIBPATH)) {
							xIndexValue=Integer.parseInt(xItem.substring(PREFIX_LIBPATH.length()));
							if(xIndexValue>mLibPathIndex) {
								mLibPathIndex=xIndexValue;
							}
						} else if(xItem.startsWith(PREFIX_JVMARG)) {
							xIndexValue=Integer.parseInt(xItem.substring(PREFIX_JVMARG.length()));
							if(xIndexValue>mJvmArgIndex) {
								mJvmArgIndex=xIndexValue;
							}
						}
					} catch (NumberFormatException nfe) {
						// If item is not a valid wrapper configuration key,
						// then is not a key to take in count.
					}
				}
			}
			
		}
	}
	
	private class JavaVersion {
		// CONSTRUCTORS
		public JavaVersion() {
			super();
			
			String xJavaSpecVersion=System.getProperty("java.specification.version");
			String xJavaVersion=System.getProperty("java.version");
			// The text after "_" is the release: "1.7.0_80" gives release 80 and leaves "1.7.0"
			// for the minor.
			int xReleaseSepPos=xJavaVersion.indexOf("_");
			
			try {
				mVersion=new VersionNumber(xJavaSpecVersion);
				if(xReleaseSepPos>0) {
					mRelease=Integer.parseInt(xJavaVersion.substring(xReleaseSepPos+1));
					xJavaVersion=xJavaVersion.substring(0, xReleaseSepPos);
				}
				// The minor is the first number after the specification version and its separator:
				// 0 for "1.8.0" with specification "1.8", and for "17.0.21" or "17" with "17". Any
				// parse failure ends the process with code 1.
				String xMinor=xJavaVersion.substring(Math.min(xJavaSpecVersion.length()+1, xJavaVersion.length()));
				mMinor=(xMinor.length()==0) ? 0 : Integer.parseInt(xMinor.split("\\.")[0]);
			} catch (Throwable e) {
				TracyLog.error(new StringBuffer("Error getting server version: ").append(e).toString());
				e.printStackTrace();
				System.exit(1);
			}
		}


		// PROPERTIES
		private VersionNumber mVersion = new VersionNumber("1.0");
		/**
		 * Field initializers run before the constructor body, so "1.0" and the zero counters stand
		 * only until parsing replaces them; minor and release stay 0 when java.version has no such
		 * parts.
		 */
		public VersionNumber getVersion() {
			return mVersion;
		}

		private int mMinor=0;
		public int getMinor() {
			return mMinor;
		}

		private int mRelease = 0;
		public int getRelease() {
			return mRelease;
		}
	};
}
