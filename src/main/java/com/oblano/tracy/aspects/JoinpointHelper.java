package com.oblano.tracy.aspects;

import com.oblano.alien.org.objectweb.asm.MethodVisitor;
import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.tracy.common.ClassTool;
import com.oblano.tracy.common.TracyLog;

import java.util.Hashtable;
import java.util.Map;

/**
 * Keeps the join point classes generated for each woven class until that class's initializer
 * defines them in their loader.
 */
public class JoinpointHelper
{
    /**
     * The emitted call must match attachJoinPointClasses(String). Neither the name nor the
     * descriptor is checked against it.
     */
    private static final String ATTACH_METHODNAME = "attachJoinPointClasses";
    /**
     * One String argument, void result.
     */
    private static final String ATTACH_METHODDESCRIPTOR = "(Ljava/lang/String;)V";

    /**
     * Woven class name, in the dotted form, to its generated classes.
     */
    private static final Map m_generatedClasses = new Hashtable();

    /**
     * @param className the woven class name, with '/' or '.' separators
     */
    public static void registerGeneratedJoinPointClasses(String className, GeneratedClass[] generatedClasses)
    {
        // Keys are dotted, so an internal name registered here is found by a dotted one, e.g.
        // a/b/C and a.b.C. A later registration for the same class replaces the earlier one.
        m_generatedClasses.put(dottedName(className), generatedClasses);
    }

    /**
     * Emits a call to {@link #attachJoinPointClasses(String)} for the class.
     */
    public static void generateCall2attachJoinPointClasses(MethodVisitor visitor, String className)
    {
        // The class name goes in as a constant, so the initializer hands its own name as the
        // lookup key.
        visitor.visitLdcInsn(className);
        visitor.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            Type.getInternalName(JoinpointHelper.class),
            ATTACH_METHODNAME,
            ATTACH_METHODDESCRIPTOR);
    }

    /**
     * Called from the woven class's initializer: defines the classes registered for it, each in
     * the loader it was generated for.
     */
    public static void attachJoinPointClasses(String className)
    {
        GeneratedClass[] generatedClasses = (GeneratedClass[])m_generatedClasses.get(dottedName(className));
        // Nothing registered only gives a warning; the initializer carries on.
        if (generatedClasses == null) {
            TracyLog.warn("No join point classes registered for " + className);
            return;
        }
        // The classes are defined in array order, each one in the loader it was generated for.
        for (int i = 0; i < generatedClasses.length; i++) {
            GeneratedClass generatedClass = generatedClasses[i];
            TracyLog.debug("Attaching " + generatedClass.getClassName() + " to " + className);
            ClassTool.defineClass(
                generatedClass.getLoader(),
                generatedClass.getClassName(),
                generatedClass.getClassBytes());
        }
    }

    private static String dottedName(String className)
    {
        return className.replace('/', '.');
    }
}
