package com.oblano.tracy.common;

import com.oblano.tracy.aspects.TracyConfiguration;

/**
 * Locates the configuration object that stores the parameters used during bootstrapping
 * and startup of Tracy.
 * 
 * <p>
 * Users must NOT reference instances of this class.
 * </p>
 * 
 */
public class ConfigurationLocator
{

    /**
     * System property naming the ITracyConfiguration implementation; when absent,
     * DEFAULT_CONFIGURATION_CLASSNAME is used.
     */
    public static final String CONFIGURATION_CLASSNAME_PROPERTY = "oblano.tracy.configuration.class";

    public static final String DEFAULT_CONFIGURATION_CLASSNAME;

    // //////////////////////
    // Private members.
    // //////////////////////

    private static String m_configurationClassName;
    private static volatile ITracyConfiguration m_configuration = null;

    // ///////////////////////////////////
    // Default configuration class name.
    // ///////////////////////////////////

    static
    {
        DEFAULT_CONFIGURATION_CLASSNAME = TracyConfiguration.class.getName();

        m_configurationClassName = null;
    }

    /**
     * Sets the configuration object to be used. This method is expected to be called during
     * the bootstrapping process. The configuration can only be assigned once.
     * 
     * @param aConfiguration the required configuration object
     * @see ITracyConfiguration
     */
    public synchronized static void setConfiguration(ITracyConfiguration aConfiguration)
    {
        // ///////////////////
        // Validates the configuration instance is not already set.
        // ///////////////////

        if (m_configuration != null)
        {
            // Also thrown when getConfiguration has already loaded a configuration lazily, so this
            // must be called before the first getConfiguration.
            throw new IllegalStateException("Configuration object already assigned");
        }

        TracyLog.debug("ConfigurationLocator.setConfiguration(" + aConfiguration + ')');

        m_configuration = aConfiguration;
    }

    /**
     * Loads lazily on first use. Returns null when loading failed, and loading is attempted again
     * on the next call.
     */
    public static ITracyConfiguration getConfiguration()
    {
        if (m_configuration == null)
        {
            loadConfiguration();
        }

        return m_configuration;
    }

    public static String getConfigurationClassName()
    {
        return m_configurationClassName;
    }

    /**
     * This method will return a boolean that represents if the current configuration has
     * been initialized or not.
     * 
     * @return - true - if the configuration is initialized.
     */
    public static boolean isConfigurationInitialized()
    {
        if (null != m_configuration)
        {
            return true;
        }

        return false;
    }

    /**
     * Synchronized so concurrent first calls create only one instance. The class is resolved
     * through the system loader first, then the default loader, and is instantiated with its
     * no-argument constructor.
     */
    public synchronized static void loadConfiguration()
    {
        // ////////////////////////
        // Verifies the configuration has not been loaded yet.
        // ////////////////////////

        if (m_configuration == null)
        {
            // ////////////////////////
            // Gets the configuration class name if it has not been loaded yet.
            // ////////////////////////

            if (m_configurationClassName == null)
            {
                // Load the configuration class name.
                loadConfigurationClassName();
            }

            // ////////////////////////
            // Instantiate configuration class through the system ClassLoader.
            // ////////////////////////

            if (m_configurationClassName != null)
            {
                try
                {
                    m_configuration = (ITracyConfiguration) ClassTool.forName(
                                                                              ClassLoader
                                                                                      .getSystemClassLoader(),
                                                                              false,
                                                                              m_configurationClassName)
                            .newInstance();
                }
                catch (Throwable e)
                {
                    // Leaves the configuration unset so a later call can retry.
                    m_configuration = null;

                    e.printStackTrace();
                }
            }
        }
    }

    private synchronized static void loadConfigurationClassName()
    {
        try
        {
            m_configurationClassName = System.getProperty(CONFIGURATION_CLASSNAME_PROPERTY,
                                                          DEFAULT_CONFIGURATION_CLASSNAME);

            TracyLog.debug("Configuration class name = " + m_configurationClassName);
        }
        catch (Throwable e)
        {
            // A failed property read leaves the name null; loadConfiguration then skips
            // instantiation and tries to read the name again next time.
            m_configurationClassName = null;

            TracyLog.debug("Could not load configuration yet...");
        }
    }
}
