/*
 * Builds and recognises the names that instrumentation gives to generated classes and renamed
 * methods, so generated code can be told apart from application code. Class checks work on dotted
 * names, while join point and clinit names are built from slash-separated internal names.
 */
package com.oblano.tracy.aspects;

public class NamingTool
{
    private static final String ASM_PACKAGE_PREFIX =
        "org.objectweb.asm.";
    private static final String TRACY_PACKAGE_PREFIX =
        "com.oblano.instrumentation.tracy.";
    private static final String SUN_REFLECT_GENERATED_PACKAGE_PREFIX =
        "sun.reflect.Generated";

    public static final String JOINPOINT_CLASSNAME_PREFIX =
        "OblanoTracy_ArroundMethodJoinPoint_";
    public static final String JOINPOINT_CLASSNAME_FOR_SEPARATOR =
        "_for_";
    public static final String INVOKE_METHODNAME =
        "invoke";
    public static final String TRACY_CLASS_PREFIX =
        "OblanoTracy_";
    public static final String TRACY_METHOD_PREFIX =
        "oblanoTracy$";
    public static final String TRACY_CLINIT_PROXIEDMETHOD_PREFIX =
        "oblanoTracy_clinit$";


    /**
     * True for classes under the excluded package prefixes, or whose simple name starts with
     * OblanoTracy_; null gives false.
     */
    public static boolean isInstrumentationClassName(String className)
    {
        if (className == null) {
            return false;
        }
        // Check for ignored packages.
        if (className.startsWith(TRACY_PACKAGE_PREFIX)
        || className.startsWith(ASM_PACKAGE_PREFIX)
        || className.startsWith(SUN_REFLECT_GENERATED_PACKAGE_PREFIX)) {
            return true;
        }

        // Skip over classes that start with the special Tracy prefix.
        int index = className.lastIndexOf('.') + 1;
        // With no dot, lastIndexOf gives -1 so index is 0 and the whole name is checked, e.g.
        // OblanoTracy_X matches.
        return className.substring(index).startsWith(TRACY_CLASS_PREFIX);
    }

    /**
     * Both prefixes are needed because the clinit prefix oblanoTracy_clinit$ does not start with
     * oblanoTracy$.
     */
    public static boolean isInstrumentationMethodName(String methodName)
    {
        return (methodName.startsWith(TRACY_METHOD_PREFIX)
                || methodName.startsWith(TRACY_CLINIT_PROXIEDMETHOD_PREFIX));
    }

    /**
     * Keeps the package of the declaring class and builds a join point name from the method id,
     * e.g. a/b/Foo with id 3 gives a/b/OblanoTracy_ArroundMethodJoinPoint_3_for_Foo.
     */
    public static String joinPointClassInternalName(
        MethodMetadata  metaData,
        int             methodId)
    {
        String declaringInternalName = metaData.getDeclaringType().getInternalName();
        // With no slash the index is 0, so the package part is empty and the join point class
        // lands in the default package.
        int index = declaringInternalName.lastIndexOf('/') + 1;
        String packageName = declaringInternalName.substring(0, index);
        String declaringClassName = declaringInternalName.substring(index);
        return (packageName
                + JOINPOINT_CLASSNAME_PREFIX + methodId
                + JOINPOINT_CLASSNAME_FOR_SEPARATOR 
                + declaringClassName);
    }

    /**
     * Dots become slashes before hashing, so a.b.C and a/b/C give the same name: counter 2 with
     * either yields oblanoTracy_clinit$p91077416$2$a_b_C, where p marks a non-negative hash and n
     * a negative one.
     */
    public static String proxiedClinitMethodNewName(int counter, String className)
    {
        className = className.replace('.', '/');
        int hashCode = className.hashCode();
        String hashString = (hashCode < 0)
            ? 'n' + Integer.toString(-hashCode)
            : 'p' + Integer.toString(hashCode);
        String classNameMangled = className.replace('/', '_');
        return (TRACY_CLINIT_PROXIEDMETHOD_PREFIX + hashString + '$' + counter + '$' + classNameMangled);
    }

    /**
     * The renamed method keeps its old name after the prefix, e.g. run becomes oblanoTracy$run,
     * which isInstrumentationMethodName recognises.
     */
    public static String proxiedMethodNewName(String name)
    {
        return TRACY_METHOD_PREFIX + name;
    }
}
