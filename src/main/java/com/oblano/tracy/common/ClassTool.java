package com.oblano.tracy.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

/**
 * Static helpers for resolving class loaders, finding classes with a fallback loader, and defining
 * classes from raw bytes in an arbitrary loader through reflection on the protected
 * ClassLoader.defineClass.
 */
public class ClassTool
{
    public static final String CLASSLOADER_CLASSNAME = "java.lang.ClassLoader";
    private static final Class m_classLoaderClass;
    private static final Method m_classLoaderDefineMethod;
    private static final ProtectionDomain m_protectionDomain;

    /**
     * Boxed offset passed to the reflective defineClass call; classes are always defined from the
     * start of the byte array.
     */
    private static final Integer INTEGER_ZERO = new Integer(0);

    /**
     * Return the default ClassLoader to use: the thread context ClassLoader, if available;
     * else the ClassLoader that loaded <code>java.lang.ClassLoader</code>.
     * 
     * @return the default class loader (may be <code>null</code> for the bootstrap loader)
     */
    public static ClassLoader getDefaultLoader()
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null)
        {
            return loader;
        }

        // Reached only when the thread has no context loader; the result is null when
        // java.lang.ClassLoader was loaded by the bootstrap loader.
        return m_classLoaderClass.getClassLoader();
    }

    /**
     * Returns the passed argument if it is not null or the default <code>ClassLoader</code>
     * if it is null.
     * 
     * @param passedLoader the <code>ClassLoader</code> passed to use. Can be <code>null</code>
     * @return the passed <code>ClassLoader</code> or the default if it is <code>null</code>
     * @see #getDefaultLoader()
     */
    public static ClassLoader getDefaultLoaderIfNull(ClassLoader passedLoader)
    {
        return passedLoader != null ? passedLoader : ClassTool.getDefaultLoader();
    }

    /**
     * Defines the class in targetLoader with this class's protection domain. A LinkageError from
     * the call is treated as "already defined" and answered with the existing class, looked up
     * without initialization; any other failure, or a failed lookup, is rethrown wrapped in
     * RuntimeWrapperException. A null classBytes fails before the call with a
     * NullPointerException, which is also wrapped.
     */
    public static Class defineClass(ClassLoader targetLoader, String className,
                                    byte[] classBytes)
    {
        try
        {
            // Argument order must match the five-parameter defineClass signature looked up in the
            // static block: name, bytes, offset, length, protection domain.
            Object[] args = new Object[] { className, classBytes, INTEGER_ZERO,
                                          new Integer(classBytes.length), m_protectionDomain };
            return (Class) m_classLoaderDefineMethod.invoke(targetLoader, args);
        }
        catch (InvocationTargetException e)
        {
            // The class may already be defined in the target loader.
            if ((e.getTargetException() instanceof LinkageError))
            {
                try
                {
                    // Lookup errors here are swallowed so that the original
                    // InvocationTargetException is the one reported below.
                    Class definedClass = Class.forName(className, false, targetLoader);
                    if (definedClass != null)
                    {
                        return definedClass;
                    }
                }
                catch (Exception anyException)
                {
                    // do nothing
                }
            }
            throw new RuntimeWrapperException(e);
        }
        catch (Exception e)
        {
            throw new RuntimeWrapperException(e);
        }
    }

    /**
     * Finds a class using the supplied ClassLoader. If the class is not found there, the
     * default ClassLoader is used. The order of ClassLoader preference is as follows: 1. The
     * ClassLoader specified as a parameter. 2. The Thread context ClassLoader. 3. The
     * ClassLoader that loaded <code>java.lang.ClassLoader</code>.
     * 
     * @param aClassLoader the target ClassLoader.
     * @param aClassName the name of the Class to be found and loaded
     * @throws ClassNotFoundException if the Class is not found
     */
    public static Class forName(ClassLoader aClassLoader, String aClassName)
            throws ClassNotFoundException
    {
        return forName(aClassLoader, false, aClassName);
    }

    /**
     * Tries aClassLoader first, then the default loader once. The retry is skipped when both are
     * the same loader, so the first ClassNotFoundException reaches the caller unchanged; otherwise
     * the caller sees the default loader's exception.
     */
    public static Class forName(ClassLoader aClassLoader, boolean initialize, String aClassName)
            throws ClassNotFoundException
    {
        try
        {
            return Class.forName(aClassName, initialize, aClassLoader);
        }
        catch (ClassNotFoundException e)
        {
            ClassLoader defaultLoader = getDefaultLoader();

            if (defaultLoader == aClassLoader)
            {
                throw e;
            }
            else
            {
                return Class.forName(aClassName, initialize, defaultLoader);
            }
        }
    }

    /**
     * Converts a class name into a name suitable for use as a resource.
     * 
     * @return String a name which can be passed on to the ClassLoader as the name of a
     *         resource.
     */
    public static final String resourceNameForClass(String aClassName)
    {
        // Example: "a.b.C" becomes "a/b/C.class". Inner class names keep their '$'.
        StringBuffer buffer = new StringBuffer(aClassName.replace('.', '/'));
        buffer.append(".class");
        return buffer.toString();
    }

    /**
     * Privileged action that also exposes what run() found, since doPrivileged returns only
     * run()'s result and this one returns null.
     */
    private static interface ILoaderDataFetcher extends PrivilegedAction
    {
        Method getClassLoaderDefineMethod();

        Class getClassLoaderClass();
    }

    // /////////////////////////////////////
    // Static block.
    // /////////////////////////////////////
    static
    {
        // //////////////////
        // Load ClassLoader through privileged operation.
        // //////////////////

        ILoaderDataFetcher loaderFetcher = new ILoaderDataFetcher()
        {

            // ////////////////////////////
            // Members.
            // ////////////////////////////

            private Class m_clClass;
            private Method m_clDefineMethod;

            // ////////////////////////////
            // PrivilegedAction implementation.
            // ////////////////////////////

            public Object run()
            {
                // //////////////////////////////
                // Load main data. Both CL class and its define method.
                // //////////////////////////////

                try
                {
                    m_clClass = Class.forName(CLASSLOADER_CLASSNAME);

                    // ///////////////////
                    // Get define method and sets its visibility.
                    // ///////////////////

                    // Defines the types for the actual definition.
                    Class[] defineMethodTypes = new Class[] { String.class, // Load
                    // String
                    // Object
                                    byte[].class, // Load byte[]
                                    // Object
                                    int.class, // Load int Object
                                    int.class, // Load int Object
                                    ProtectionDomain.class // Load
                                    // ProtectionDomain
                                    // Object
                    };

                    // Looks only at methods declared on ClassLoader itself; setAccessible is
                    // needed because defineClass is protected.
                    m_clDefineMethod = m_clClass.getDeclaredMethod("defineClass", defineMethodTypes);

                    // Sets method accessible
                    m_clDefineMethod.setAccessible(true);
                }
                catch (Throwable throwable)
                {
                    // Any failure here makes class initialization fail, so ClassTool is unusable
                    // when the method cannot be reached.
                    throw new Error(throwable.toString());
                }
                return null;
            }

            // ////////////////////////
            // Other requests.
            // ////////////////////////

            public Class getClassLoaderClass()
            {
                return m_clClass;
            }

            public Method getClassLoaderDefineMethod()
            {
                return m_clDefineMethod;
            }
        };

        // Must run before the two reads below, which would otherwise return null.
        AccessController.doPrivileged(loaderFetcher);

        // //////////////////////////////
        // Get data and set as static private data.
        // //////////////////////////////

        m_classLoaderClass = loaderFetcher.getClassLoaderClass();
        m_classLoaderDefineMethod = loaderFetcher.getClassLoaderDefineMethod();
    }

    // ///////////////////////////////////////
    // Protection domain for class tool.
    // ///////////////////////////////////////

    static
    {
        // This static block runs after the one above, in source order; defineClass relies on both
        // fields being set.
        m_protectionDomain = (ProtectionDomain) AccessController
                .doPrivileged(new PrivilegedAction()
                {
                    public Object run()
                    {
                        Class toolClass = ClassTool.class;

                        return toolClass.getProtectionDomain();
                    }
                });
    }
}
