package com.oblano.tracy.common;

import com.oblano.tracy.aspects.IAspectLocator;

import java.io.File;

/**
 * TracyConfiguration represents a specification of how to load Tracy and module features.
 * This interface declares the methods that must be present in a Tracy configuration
 * implementation.
 * 
 * @see IAspectLocator
 * 
 */
public interface ITracyConfiguration extends IClassTransformer
{
    /**
     * Sets the aspect locator to be used when resolving aspects.
     * 
     * @param aspectLocator the required aspect locator
     * 
     * @see com.oblano.tracy.aspects.IAspectLocator
     */
    void setAspectLocator(IAspectLocator aspectLocator);

    /**
     * @return the <CODE>IAspectLocator</CODE> instance assigned to resolve aspects.
     */
    IAspectLocator getAspectLocator();

    /**
     * Sets the class name of the aspect locator.
     * 
     * @param aClassName the aspect locator class name
     */
    void setAspectLocatorClassName(String aClassName);

    /**
     * Sets the directory to be used during class dumping.
     * 
     * @param aClassDumpDirectory a <CODE>File</CODE> representing the directory that
     *            should be used when no dump directory is supplied.
     * @see #getClassDumpDirectory()
     */
    void setClassDumpDirectory(File aClassDumpDirectory);

    /**
     * Returns the directory to be used during class dumping.
     * 
     * @return a <CODE>File</CODE> representing the directory that is being currently used
     *         on class dumping, if no dump directory is specified.
     * @see #setClassDumpDirectory(File)
     */
    File getClassDumpDirectory();
}
