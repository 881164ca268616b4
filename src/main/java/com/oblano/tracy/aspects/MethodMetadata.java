/*
 * Holds one method's declaring type, access flags, name, return, argument and exception types as
 * ASM Type values, built from a reflected Method, from a JVM descriptor string, or from the parts
 * directly. Every constructor funnels into the first one. That constructor rejects a null name,
 * return type or argument or exception element, turns null or empty arrays into one shared empty
 * array, and computes the method descriptor once. Getters hand out copies of the arrays, and the
 * two equal methods compare methods by name, declaring type and argument types only.
 */
package com.oblano.tracy.aspects;

import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.tracy.common.AsmTool;
import com.oblano.tracy.common.NullArgumentException;

import java.lang.reflect.Method;

public class MethodMetadata
{
    final String    m_descriptor;
    final String    m_name;
    final Type      m_declaringType;
    final Type      m_returnType;
    final Type[]    m_argumentTypes;
    final Type[]    m_exceptionTypes;
    final int       m_access;

    /**
     * Primary constructor; the declaring type and access flags are stored without any checks.
     */
    public MethodMetadata(
        Type            declaringType,
        int             access,
        String          name,
        Type            returnType,
        Type[]          argumentTypes,
        Type[]          exceptionTypes)
    {
        if (name == null) {
            throw new NullArgumentException("name");
        }
        if (returnType == null) {
            throw new NullArgumentException("returnType");
        }

        m_declaringType = declaringType;
        m_access        = access;
        m_name          = name;
        m_returnType    = returnType;

        // A non-empty argument array is stored as given, not copied, while null or empty becomes
        // the shared empty array, so later loops and length checks never meet null.
        m_argumentTypes = fixedTypeArray(argumentTypes);
        
        for (int index = 0; index < m_argumentTypes.length; ++index) {
            if (m_argumentTypes[index] == null) {
                throw new NullArgumentException("argumentTypes[" + index + "]");
            }
        }

        // Descriptor in JVM form, e.g. return type int with one String argument gives
        // (Ljava/lang/String;)I; it is built only after every argument is known to be non-null.
        m_descriptor = Type.getMethodDescriptor(m_returnType, m_argumentTypes);
        m_exceptionTypes = clonedTypeArray(exceptionTypes);
        for (int index = 0; index < m_exceptionTypes.length; ++index) {
            if (m_exceptionTypes[index] == null) {
                throw new NullArgumentException("exceptionTypes[" + index + "]");
            }
        }
    }

    public MethodMetadata(Method method)
    {
        this(
            Type.getType(method.getDeclaringClass()),
            AsmTool.getAccess(method),
            method.getName(),
            Type.getType(method.getReturnType()),
            AsmTool.typeArrayFrom(method.getParameterTypes()),
            AsmTool.typeArrayFrom(method.getExceptionTypes()));
    }

    public MethodMetadata(
        Type            declaringType,
        int             access,
        String          name,
        String          description,
        Type[]          exceptionTypes)
    {
        // Return and argument types are parsed out of the descriptor, e.g. (JZ)V gives a void
        // method taking a long and a boolean.
        this(
            declaringType,
            access,
            name,
            Type.getReturnType(description),
            Type.getArgumentTypes(description),
            exceptionTypes);
    }

    public MethodMetadata(
        String          declaringClassName,
        int             access,
        String          name,
        String          description,
        String[]        exceptionClassNames)
    {
        this(
            AsmTool.typeFromAnyClassName(declaringClassName),
            access,
            name,
            Type.getReturnType(description),
            Type.getArgumentTypes(description),
            AsmTool.typeArrayFrom(exceptionClassNames));
    }

    public MethodMetadata(
        Type            declaringType,
        int             access,
        String          name,
        String          description,
        String[]        exceptionTypes)
    {
        this(
            declaringType,
            access,
            name,
            Type.getReturnType(description),
            Type.getArgumentTypes(description),
            AsmTool.typeArrayFrom(exceptionTypes));
    }


    public int getAccess()
    {
        return m_access;
    }

    public int getArgumentCount()
    {
        return m_argumentTypes.length;
    }

    /**
     * Returns a copy so callers cannot change the stored array; an empty result is the shared
     * empty array.
     */
    public Type[] getArgumentTypes()
    {
        return clonedTypeArray(m_argumentTypes);
    }

    public Type getDeclaringType()
    {
        return m_declaringType;
    }

    public String getDescriptor()
    {
        return m_descriptor;
    }

    public Type[] getExceptionTypes()
    {
        return clonedTypeArray(m_exceptionTypes);
    }

    public String getName()
    {
        return m_name;
    }

    public Type getReturnType()
    {
        return m_returnType;
    }


    /**
     * True only for the same argument count with pairwise equal Type values in the same order;
     * name, return type and exceptions are not looked at.
     */
    public boolean equalArgTypes(MethodMetadata that)
    {
        if (that == null) {
            return false;
        }

        Type[] thatArgs = that.m_argumentTypes;

        if (thatArgs.length != this.m_argumentTypes.length) {
            return false;
        }

        for (int index = 0; index < thatArgs.length; ++index) {
            if (!thatArgs[index].equals(this.m_argumentTypes[index])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Matches methods with the same name, declaring type and argument list, ignoring return type,
     * access flags and exceptions.
     */
    public boolean equalDeclarationSignature(MethodMetadata that)
    {
        if (that == null) {
            return false;
        }

        if (!this.m_name.equals(that.m_name)) {
            return false;
        }
        if (!this.m_declaringType.equals(that.m_declaringType)) {
            return false;
        }
        return equalArgTypes(that);
    }

    /**
     * The descriptor carries its own parentheses, so a.b.Foo.bar taking an int and returning void
     * prints as a.b.Foo.bar((I)V).
     */
    public String toString()
    {
        return (m_declaringType.getClassName() + '.' + m_name + '(' + m_descriptor + ')');
    }

    
    /**
     * Null or empty input yields the shared empty array, otherwise a shallow copy, so the stored
     * and returned arrays stay independent.
     */
    private static final Type[] clonedTypeArray(Type[] typeArray)
    {
        return ((typeArray == null) || (typeArray.length <= 0)) 
            ? EMPTY_TYPE_ARRAY
            : typeArray.clone();
    }

    private static final Type[] fixedTypeArray(Type[] typeArray)
    {
        return ((typeArray == null) || (typeArray.length <= 0)) 
                ? EMPTY_TYPE_ARRAY
                : typeArray;
    }


    private static final Type[] EMPTY_TYPE_ARRAY = new Type[0];
}
