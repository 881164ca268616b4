/*
 * Lazily assembles the class transformer that transformedClassBytes applies to each loaded class.
 * The first call builds the aspect locator, which is either set directly or instantiated through
 * the system class loader from a class name. That name is either set directly or read from the
 * oblano.tracy.filter system property. Next it builds a class dumper that writes to the
 * oblano.tracy.classdump.dir directory or does nothing, and wraps both in an AdviceTransformer.
 * Once that succeeds the configuration counts as initialized and every setter throws
 * IllegalStateException. Until then, class bytes pass through unchanged and loading is retried on
 * each call.
 */
package com.oblano.tracy.aspects;

import com.oblano.tracy.common.ClassTool;
import com.oblano.tracy.common.IClassTransformer;
import com.oblano.tracy.common.ITracyConfiguration;
import com.oblano.tracy.common.TracyLog;

import java.io.File;

public class TracyConfiguration
implements ITracyConfiguration
{
    public static final String ASPECTLOCATOR_CLASSNAME_PROPERTY =
        "oblano.tracy.filter";
    public static final String CLASSDUMP_DIRECTORY_PROPERTY =
        "oblano.tracy.classdump.dir";

    public TracyConfiguration()
    {
        TracyLog.debug(
            "Loaded " + this.getClass().getName() + ", instance = " + this);
    }



    public void setAspectLocator(IAspectLocator aspectLocator)
    {
        checkNotInitialized();
        TracyLog.debug(logInstanceDesc() + ".setAspectLocator(" + logInstanceDesc(aspectLocator) + ")");
        m_aspectLocator = aspectLocator;
    }

    /**
     * Builds the locator on first use; this can still return null if no class name is configured
     * or instantiation fails.
     */
    public IAspectLocator getAspectLocator()
    {
        if (m_aspectLocator == null) {
            loadAspectLocator();
        }
        return m_aspectLocator;
    }

    public void setAspectLocatorClassName(String className)
    {
        checkNotInitialized();
        TracyLog.debug(logInstanceDesc() + ".setAspectLocatorClassName(" + className + ")");
        m_aspectLocatorClassName = className;
    }

    public synchronized void setClassDumpDirectory(File dumpDirectory)
    {
        checkNotInitialized();
        TracyLog.debug(logInstanceDesc() + ".setClassDumpDirectory(" + logInstanceDesc(dumpDirectory) + ")");
        m_classDumpDirectory = dumpDirectory;
    }

    /**
     * Reads the system property only while no directory is set, so one passed to
     * setClassDumpDirectory takes precedence; null means dumping is off.
     */
    public synchronized File getClassDumpDirectory()
    {
        if (m_classDumpDirectory == null) {
            String dumpDirPath = System.getProperty(CLASSDUMP_DIRECTORY_PROPERTY);
            if (dumpDirPath != null) {
                try {
                    m_classDumpDirectory = new File(dumpDirPath);
                }
                catch (Exception exception) {
                    m_classDumpDirectory = null;
                }
            }
        }
        return m_classDumpDirectory;
    }

    public void setClassDumper(IClassDumper classDumper)
    {
        checkNotInitialized();
        TracyLog.debug(logInstanceDesc() + ".setClassDumper(" + logInstanceDesc(classDumper) + ")");
        m_classDumper = classDumper;
    }

    public boolean isInitialized()
    {
        return m_isInitialized;
    }

    public String logInstanceDesc()
    {
        return this.getClass().getName() + '[' + this + ']';
    }

    /**
     * Called for each loaded class; the unsynchronized null check relies on the volatile field,
     * and loadClassTransformer checks again under the lock.
     */
    public byte[] transformedClassBytes(ClassLoader classLoader, String internalModifiedClassName, byte[] classBytes)
    {
        TracyLog.trace("Loading " + internalModifiedClassName);

        if (m_classTransformer == null) {
            loadClassTransformer();
        }
        if (m_classTransformer == null) {
            // There is no transformer so return the original class bytes.
            return classBytes;
        }
        else {
            // Otherwise, return the transformed class bytes from the transformer.
            return m_classTransformer.transformedClassBytes(classLoader, internalModifiedClassName, classBytes);
        }
    }


    /**
     * loadClassDumper builds a dumper only when none is set, so one given to setClassDumper is
     * kept.
     */
    protected synchronized IClassDumper getClassDumper()
    {
        loadClassDumper();
        return m_classDumper;
    }

    protected void checkNotInitialized()
    {
        if (m_isInitialized) {
            throw new IllegalStateException("Changing configuration properties after initialization NOT allowed");
        }
    }

    /**
     * On failure the locator stays null and the stack trace is printed; the class name is kept, so
     * the next call tries the same name again.
     */
    protected synchronized void loadAspectLocator()
    {
        if (m_aspectLocator == null) {
            loadAspectLocatorClassName();
            if (m_aspectLocatorClassName != null) {
                try {
                    m_aspectLocator =
                        (IAspectLocator)ClassTool.forName(ClassLoader.getSystemClassLoader(), false, m_aspectLocatorClassName).newInstance();
                    TracyLog.debug(logInstanceDesc() + ".loadAspectLocator() - aspectLocator = " + m_aspectLocator);
                }
                catch (Throwable throwable) {
                    m_aspectLocator = null;
                    throwable.printStackTrace();
                    TracyLog.debug(logInstanceDesc() + ".loadAspectLocator() - Failed instantiating aspectLocator for : " + m_aspectLocatorClassName);
                }
            }
        }
    }

    /**
     * The system property is consulted only if setAspectLocatorClassName supplied no name; an
     * absent property leaves the name null.
     */
    protected synchronized void loadAspectLocatorClassName()
    {
        if (m_aspectLocatorClassName == null) {
            try {
                m_aspectLocatorClassName = System.getProperty(ASPECTLOCATOR_CLASSNAME_PROPERTY);
                TracyLog.debug(logInstanceDesc() + ".loadAspectLocatorClassName() - aspectLocatorClassName = " + m_aspectLocatorClassName);
            }
            catch (Throwable exception1) {
                m_aspectLocatorClassName = null;
            }
        }
    }

    /**
     * An exception while resolving the directory or building the file dumper falls back to the
     * no-op dumper.
     */
    protected synchronized void loadClassDumper()
    {
        if (m_classDumper == null) {
            try {
                File classDumpDirectory = getClassDumpDirectory();
                if (classDumpDirectory != null) {
                    m_classDumper = new FileClassDumper(classDumpDirectory);
                }
                else {
                    m_classDumper = NoOpClassDumper.INSTANCE;
                }
            }
            catch (Exception exception) {
                m_classDumper = NoOpClassDumper.INSTANCE;
            }
        }
    }

    protected synchronized void loadClassTransformer()
    {
        if (m_classTransformer == null) {
            loadAspectLocator();
            if (m_aspectLocator != null) {
                try {
                    // The initialized flag is set only after the transformer is built, so a failed
                    // attempt leaves the setters usable.
                    m_classTransformer = new AdviceTransformer(m_aspectLocator, getClassDumper());
                    m_isInitialized = true;
                    TracyLog.debug(logInstanceDesc() + ".loadClassTransformer() - classTransformer = " + logInstanceDesc(m_classTransformer));

                    // Creating the dump directory is best effort; failures are swallowed so they
                    // cannot undo the transformer just built.
                    try {
                        File classDumpDir = getClassDumpDirectory();
                        if (classDumpDir != null && !classDumpDir.exists()) {
                            classDumpDir.mkdirs();
                        }
                    }
                    catch (Throwable throwable) {
                        // Do nothing.
                    }
                }
                catch (Throwable exception) {
                    // If building the transformer fails, the error is logged and the locator is
                    // dropped so the next call loads it again.
                    TracyLog.error(logInstanceDesc() + ".loadClassTransformer() - Failed building the classTransformer", exception);
                    m_aspectLocator = null;
                }
            }
        }
    }

    /**
     * Null-safe description of any object, giving [null] for a missing value.
     */
    protected static String logInstanceDesc(Object instance)
    {
        return (instance == null)
            ? "[null]"
            : instance.getClass().getName() + '[' + instance + ']';
    }


    private File                m_classDumpDirectory = null;
    private IAspectLocator      m_aspectLocator = null;
    private IClassDumper        m_classDumper = null;
    /**
     * Volatile because transformedClassBytes reads it outside the lock.
     */
    private volatile IClassTransformer m_classTransformer = null;
    private String              m_aspectLocatorClassName = null;
    /**
     * Becomes true only inside loadClassTransformer, after which checkNotInitialized rejects every
     * configuration change.
     */
    private boolean             m_isInitialized = false;
}
