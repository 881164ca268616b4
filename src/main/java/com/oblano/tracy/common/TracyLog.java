package com.oblano.tracy.common;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Utility class used by Tracy to perform logging operations.
 * 
 */
public class TracyLog
{
    // ////////////////////////////////////
    // Log level constants.
    // ////////////////////////////////////

    public static final int TRACE = 5;
    /**
     * Higher values are more verbose. A message is printed when its level is at or below the
     * current level.
     */
    public static final int DEBUG = 4;
    public static final int INFO  = 3;
    public static final int WARN  = 2;
    public static final int ERROR = 1;
    public static final int NONE = 0;

    public static final int MIN_LEVEL = NONE;
    public static final int MAX_LEVEL = TRACE;
    public static final int DEFAULT_LEVEL = INFO;
    /**
     * Indexed by level value, so its order must match the constants from NONE to TRACE.
     */
    private static final String[] LOGLEVEL_TAGS = {"NONE", "ERROR", "WARN", "INFO", "DEBUG", "TRACE"};

    public static final String LOGLEVEL_PROPERTY = "oblano.tracy.log.level";
    public static final String LOGFILE_PROPERTY = "oblano.tracy.log.file";

    // ////////////////////////////////////////
    // Data.
    // ////////////////////////////////////////

    private static PrintWriter mLogger;

    private static int m_logLevel;

    // /////////////////////////////////////////
    // Executed on class load.
    // /////////////////////////////////////////

    static
    {
        // Set before configFromProperties, which may override the level and the output.
        m_logLevel = DEFAULT_LEVEL;

        // Logger is on standard output by default.
        mLogger = new PrintWriter(System.out, true);

        // Make settings based on properties.
        configFromProperties();
    }

    /**
     * Predicate that checks whether debug-logging is enabled or not.
     * 
     * @return <CODE>true</CODE> if debug-logging is enabled; <CODE>false</CODE>
     *         otherwise.
     */
    public static boolean isDebug()
    {
        return isLevelActive(DEBUG);
    }

    /**
     * Indicates whether the error logging level will be printed out or not.
     * 
     * @return <CODE>true</CODE> if error-logging is enabled; <CODE>false</CODE>
     *         otherwise.
     */
    public static boolean isError()
    {
        return isLevelActive(ERROR);
    }

    /**
     * Indicates whether the info logging level will be printed out or not.
     * 
     * @return <CODE>true</CODE> if info-logging is enabled; <CODE>false</CODE>
     *         otherwise.
     */
    public static boolean isInfo()
    {
        return isLevelActive(INFO);
    }

    /**
     * Predicate that checks whether the given level is enabled or not.
     * 
     * @param level the log level verbosity
     * 
     * @return <CODE>true</CODE> if the given level is enabled; <CODE>false</CODE>
     *         otherwise
     */
    public static final boolean isLevelActive(int level)
    {
        // Example: at level INFO (3), WARN (2) is active and DEBUG (4) is not. Level NONE (0)
        // disables every named level.
        return m_logLevel >= level;
    }

    /**
     * Sets the level for logging.
     * 
     * @param logLevel one of the class level constants. Values out of bounds are
     *            adjusted to {@link #MIN_LEVEL} or {@link #MAX_LEVEL}.
     */
    public static void setLogLevel(int logLevel)
    {
        m_logLevel = adjustedLogLevel(logLevel);
    }

    /**
     * @return int the current level to log on.
     */
    public static int getLogLevel()
    {
        return m_logLevel;
    }

    /**
     * Indicates whether the trace logging level will be printed out or not.
     * 
     * @return <CODE>true</CODE> if trace-logging is enabled; <CODE>false</CODE>
     *         otherwise.
     */
    public static boolean isTrace()
    {
        return isLevelActive(TRACE);
    }

    /**
     * Indicates whether the warn logging level will be printed out or not.
     * 
     * @return <CODE>true</CODE> if warn-logging is enabled; <CODE>false</CODE>
     *         otherwise.
     */
    public static boolean isWarn()
    {
        return isLevelActive(WARN);
    }

    /**
     * Checks and converts the given log level to the minimum or maximum value if it does
     * not fit in the bounds.
     * 
     * @param level the log level
     * 
     * @return int right between {@link #MIN_LEVEL} and {@link #MAX_LEVEL}
     */
    public static int adjustedLogLevel(int level)
    {
        if (level < MIN_LEVEL)
        {
            return MIN_LEVEL;
        }

        if (level > MAX_LEVEL)
        {
            return MAX_LEVEL;
        }

        return level;
    }

    /**
     * Logs out the given message on the log file or stdout as a debug statement.
     * 
     * @param message the message to log
     */
    public static void debug(String message)
    {
        log(DEBUG, message);
    }

    /**
     * Logs out the given message on the log file or stdout as an error statement.
     * 
     * @param message the message to log
     */
    public static void error(String message)
    {
        log(ERROR, message);
    }

    /**
     * Logs out the given message on the log file or stdout as an error statement
     * and the supplied <code>Throwable</code>'s stack trace
     * 
     * @param message the message to log
     * @param throwable the associated error
     */
    public static void error(String message, Throwable throwable)
    {
        log(ERROR, message, throwable);
    }

    /**
     * Logs out the given message on the log file or stdout as an info statement.
     * 
     * @param message the message to log
     */
    public static void info(String message)
    {
        log(INFO, message);
    }

    /**
     * Returns the log level tag.
     * 
     * @param level the log level to get the tag
     * 
     * @return String tag
     */
    public static final String logLevelTag(int level)
    {
        // Out-of-range levels are clamped before indexing, so the index is always valid. Example:
        // 9 gives "TRACE" and -1 gives "NONE".
        return LOGLEVEL_TAGS[adjustedLogLevel(level)];
    }

    /**
     * Logs out the given message at the given level, if that level is active.
     * 
     * @param level the log level of the message
     * @param message the message to log
     */
    public static void log(int level, String message)
    {
        if (isLevelActive(level))
        {
            log(logLevelTag(level), message);
        }
    }

    /**
     * Logs out the given message on the log file or stdout at the given level
     * and the stack trace of the supplied <code>Throwable</code>.
     * 
     * @param level the log level of the message
     * @param message the message to log
     * @param throwable associated throwable
     */
    public static void log(int level, String message, Throwable throwable)
    {
        if (isLevelActive(level))
        {
            log(logLevelTag(level), message, throwable);
        }
    }

    /**
     * Logs out the given message on the log file or stdout as a trace statement.
     * 
     * @param message the message to log
     */
    public static void trace(String message)
    {
        log(TRACE, message);
    }

    /**
     * Logs out the given message on the log file or stdout as a warn statement.
     * 
     * @param message the message to log
     */
    public static void warn(String message)
    {
        log(WARN, message);
    }

    /**
     * Sets properties based on external properties.
     */
    private static void configFromProperties()
    {
        // Set log level if any.
        String logLevel = System.getProperty(LOGLEVEL_PROPERTY);
        if (logLevel != null)
        {
            // Matches level names such as "debug", ignoring case. Unknown names leave the default
            // level; numeric values are not recognized.
            for (int i = 0; i < LOGLEVEL_TAGS.length; i++)
            {
                if (LOGLEVEL_TAGS[i].equalsIgnoreCase(logLevel))
                {
                    m_logLevel = i;
                    break;
                }
            }
        }

        // Get log file if any and creates the print writer.
        String logFile = System.getProperty(LOGFILE_PROPERTY);
        if (logFile != null)
        {
            try
            {
                // Appends to the file and flushes on every println. If the file cannot be opened,
                // logging stays on standard output.
                mLogger = new PrintWriter(new FileWriter(logFile, true), true);
            }
            catch (IOException e)
            {
                // ignore
            }
        }
    }

    /**
     * Formats the message with the associated log level tag and logs.
     * 
     * @param logLevelTag associated log level tag
     * @param message the message to log.
     * @param throwable the throwable which stack trace must be included in the logging process
     */
    private static void log(String logLevelTag, String message, Throwable throwable)
    {
        // A null throwable fails here with a NullPointerException.
        String logMessage = message + "\n" + stackTraceToString(throwable);

        log(logLevelTag, logMessage);
    }

    /**
     * Formats the message with the supplied log level tag and logs it.
     * 
     * @param logLevelTag associated log level tag
     * @param message the message to log.
     */
    private static void log(String logLevelTag, String message)
    {
        mLogger.println('[' + logLevelTag + "]: " + message);
    }

    /**
     * Returns the stack trace of the given Throwable object.
     * 
     * @param throwable to get stack trace.
     * @return stack trace.
     */
    private static String stackTraceToString(Throwable throwable)
    {
        // Get stack trace and posts it.
        ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(byteOs, true);
        throwable.printStackTrace(writer);

        return byteOs.toString();
    }
}
