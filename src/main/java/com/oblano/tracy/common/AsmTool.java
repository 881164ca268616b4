/*
 * Static helpers for generating JVM bytecode with the bundled ASM library. The helpers supply
 * precomputed internal names and descriptors for the wrapper classes, build method and type
 * descriptors, and emit instruction sequences into a MethodVisitor: object allocation, constructor
 * calls, boxing, unboxing with a default on null, small int constants and typed returns. Boxing
 * comes in two halves: boxPrimitivePrepare must be emitted before the primitive value is loaded,
 * and boxPrimitiveFinalize after it. The unboxing entry point, unboxAny, expects an Object
 * reference on top of the operand stack.
 */
package com.oblano.tracy.common;

import com.oblano.alien.org.objectweb.asm.ClassWriter;
import com.oblano.alien.org.objectweb.asm.Label;
import com.oblano.alien.org.objectweb.asm.MethodVisitor;
import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;

import java.lang.reflect.Method;

/**
 * Implementing Opcodes lets every helper use the opcode constants such as NEW, DUP and
 * INVOKESPECIAL without qualification.
 */
public class AsmTool implements Opcodes {
    /**
     * The two empty arrays must stay declared above the descriptor constants, because static
     * initializers run top-down and the methodDescriptor calls below reach these arrays while the
     * class is initializing.
     */
    public static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
    public static final Type[] EMPTY_TYPE_ARRAY = new Type[0];

    public static final String INIT_INTERNALNAME = "<init>";
    public static final String CLINIT_INTERNALNAME = "<clinit>";
    /**
     * A void return type with no argument types gives "()V", the same string that
     * NOARGS_INIT_DESCRIPTOR later holds.
     */
    public static final String CLINIT_DESCRIPTOR = methodDescriptor(void.class);

    // Internal names and descriptors of common classes
    public static final String OBJECT_INTERNALNAME = Type.getInternalName(Object.class);
    public static final String STRING_INTERNALNAME = Type.getInternalName(String.class);
    /**
     * descriptor wraps the internal name, so Object becomes "Ljava/lang/Object;".
     */
    public static final String OBJECT_DESCRIPTOR = descriptor(Object.class);
    public static final String STRING_DESCRIPTOR = descriptor(String.class);
    public static final String THROWABLE_INTERNALNAME = Type.getInternalName(Throwable.class);
    public static final String BOOLEAN_INTERNALNAME = Type.getInternalName(Boolean.class);
    public static final String CHARACTER_INTERNALNAME = Type.getInternalName(Character.class);
    public static final String BYTE_INTERNALNAME = Type.getInternalName(Byte.class);
    public static final String SHORT_INTERNALNAME = Type.getInternalName(Short.class);
    public static final String INTEGER_INTERNALNAME = Type.getInternalName(Integer.class);
    public static final String LONG_INTERNALNAME = Type.getInternalName(Long.class);
    public static final String FLOAT_INTERNALNAME = Type.getInternalName(Float.class);
    public static final String DOUBLE_INTERNALNAME = Type.getInternalName(Double.class);

    /**
     * Each constructor descriptor takes one primitive argument and returns void, so Boolean.TYPE
     * gives "(Z)V" and Long.TYPE gives "(J)V". boxPrimitiveFinalize uses these to call the wrapper
     * constructors.
     */
    public static final String BOOLEAN_INIT_DESCRIPTOR = oneArgInitDescriptor(Boolean.TYPE);
    public static final String CHARACTER_INIT_DESCRIPTOR = oneArgInitDescriptor(Character.TYPE);
    public static final String BYTE_INIT_DESCRIPTOR = oneArgInitDescriptor(Byte.TYPE);
    public static final String SHORT_INIT_DESCRIPTOR = oneArgInitDescriptor(Short.TYPE);
    public static final String INTEGER_INIT_DESCRIPTOR = oneArgInitDescriptor(Integer.TYPE);
    public static final String LONG_INIT_DESCRIPTOR = oneArgInitDescriptor(Long.TYPE);
    public static final String FLOAT_INIT_DESCRIPTOR = oneArgInitDescriptor(Float.TYPE);
    public static final String DOUBLE_INIT_DESCRIPTOR = oneArgInitDescriptor(Double.TYPE);

    public static final String NOARGS_INIT_DESCRIPTOR = methodDescriptor(Void.TYPE, EMPTY_CLASS_ARRAY);

    public static final String BOOLEAN_VALUEMETHOD_NAME = "booleanValue";
    public static final String CHAR_VALUEMETHOD_NAME = "charValue";
    public static final String BYTE_VALUEMETHOD_NAME = "byteValue";
    public static final String SHORT_VALUEMETHOD_NAME = "shortValue";
    public static final String INT_VALUEMETHOD_NAME = "intValue";
    public static final String LONG_VALUEMETHOD_NAME = "longValue";
    public static final String FLOAT_VALUEMETHOD_NAME = "floatValue";
    public static final String DOUBLE_VALUEMETHOD_NAME = "doubleValue";

    /**
     * These no-argument descriptors returning the primitive, for example "()Z" and "()D", match
     * the xxxValue names above and are used by unboxPrimitiveWrapper.
     */
    public static final String BOOLEAN_VALUEMETHOD_DESCRIPTOR = methodDescriptor(Boolean.TYPE);
    public static final String CHAR_VALUEMETHOD_DESCRIPTOR = methodDescriptor(Character.TYPE);
    public static final String BYTE_VALUEMETHOD_DESCRIPTOR = methodDescriptor(Byte.TYPE);
    public static final String SHORT_VALUEMETHOD_DESCRIPTOR = methodDescriptor(Short.TYPE);
    public static final String INT_VALUEMETHOD_DESCRIPTOR = methodDescriptor(Integer.TYPE);
    public static final String LONG_VALUEMETHOD_DESCRIPTOR = methodDescriptor(Long.TYPE);
    public static final String FLOAT_VALUEMETHOD_DESCRIPTOR = methodDescriptor(Float.TYPE);
    public static final String DOUBLE_VALUEMETHOD_DESCRIPTOR = methodDescriptor(Double.TYPE);

    /**
     * NEW leaves an uninitialized reference on the stack, and DUP copies it. The later
     * INVOKESPECIAL of a constructor consumes one copy, and the other copy stays behind as the
     * usable object.
     */
    public static final void allocObject(MethodVisitor visitor, String internalName)
    {
        visitor.visitTypeInsn(NEW, internalName);
        visitor.visitInsn(DUP);
    }

    /**
     * A null rest counts as empty, so the result always has at least one element:
     * concat(String.class, null) gives [String]. The first element is stored as given, even when
     * it is null.
     */
    public static final Class[] concat(Class first, Class[] rest)
    {
        rest = nonNullArray(rest);
        Class[] result = new Class[(rest.length + 1)];
        result[0] = first;
        System.arraycopy(rest, 0, result, 1, rest.length);
        return result;
    }

    public static final Type[] concat(Type first, Type[] rest)
    {
        rest = nonNullArray(rest);
        Type[] result = new Type[(rest.length + 1)];
        result[0] = first;
        System.arraycopy(rest, 0, result, 1, rest.length);
        return result;
    }

    /**
     * The generic signature is passed as null, and visitEnd is called at once, so no annotations
     * or attributes can be attached to the field afterwards.
     */
    public static final void createField(ClassWriter writer, int access, String name, String desc, Object value)
    {
        writer.visitField(access, name, desc, (String)null, value).visitEnd();
    }

    public static final void createField(ClassWriter writer, int access, String name, String desc)
    {
        createField(writer, access, name, desc, (Object)null);
    }

    /**
     * Argument classes go through typeArrayFrom, so null means no arguments. For example,
     * (int.class, {String.class}) gives "(Ljava/lang/String;)I".
     */
    public static final String methodDescriptor(Class returnClass, Class[] argumentClasses)
    {
        return Type.getMethodDescriptor(Type.getType(returnClass), typeArrayFrom(argumentClasses));
    }

    public static final String methodDescriptor(Class returnClass)
    {
        return Type.getMethodDescriptor(Type.getType(returnClass), EMPTY_TYPE_ARRAY);
    }

    public static final ClassWriter newClassWriter()
    {
        return new ClassWriter(true, true);
    }

    public static final Class[] nonNullArray(Class[] classes)
    {
        return classes != null ? classes : EMPTY_CLASS_ARRAY;
    }

    public static final Type[] nonNullArray(Type[] types)
    {
        return types != null ? types : EMPTY_TYPE_ARRAY;
    }

    /**
     * This builds the single-argument void signature shared by all the wrapper constructor
     * constants.
     */
    public static final String oneArgInitDescriptor(Class argumentClass)
    {
        return methodDescriptor(Void.TYPE, new Class[] { argumentClass });
    }

    /**
     * pushIntOnStack pushes the size, so the same byte-range limit applies here. ANEWARRAY pops
     * the size and leaves the new array reference.
     */
    public static void createObjectArray(MethodVisitor visitor, String internalName, int size)
    {
        pushIntOnStack(visitor, size);
        visitor.visitTypeInsn(ANEWARRAY, internalName);
    }

    /**
     * Expects the array reference on top of the stack. DUP keeps a copy, because AASTORE pops the
     * array, the index and the value, so the calls can be chained: after createObjectArray(v,
     * STRING_INTERNALNAME, 2), calls for index 0 and 1 still leave the array on the stack.
     */
    public static void initializeStringArrayElement(MethodVisitor visitor, int index, String value)
    {
        visitor.visitInsn(DUP);
        pushIntOnStack(visitor, index);
        visitor.visitLdcInsn(value);
        visitor.visitInsn(AASTORE);
    }

    /**
     * Loads the local variable at the given index and returns the index of the next one.
     */
    public static int loadedOperandIndex(MethodVisitor visitor, Type type, int index)
    {
        // getOpcode turns ILOAD into the load that fits the type, such as LLOAD, FLOAD, DLOAD or
        // ALOAD.
        visitor.visitVarInsn(type.getOpcode(Opcodes.ILOAD), index);
        // Long and double fill two local slots and everything else fills one, so a long at index 1
        // returns 3 and an int at index 1 returns 2.
        return index + type.getSize();
    }

    /**
     * The net effect on the stack is a single constructed reference, because the no-args
     * constructor call consumes the DUP copy that allocObject made.
     */
    public static final void newInitializedInstance(MethodVisitor visitor, String internalName)
    {
        allocObject(visitor, internalName);
        invokeNoArgsConstructor(visitor, internalName);
    }

    /**
     * Expects the stack as [wrapper, wrapper, value], built by boxPrimitivePrepare and then a load
     * of the value. INVOKESPECIAL consumes one wrapper and the value, and leaves the initialized
     * wrapper. For void, object or array types nothing is emitted, which matches Prepare, so the
     * pair can wrap any type.
     */
    public static void boxPrimitiveFinalize(MethodVisitor visitor, Type type)
    {
        switch (type.getSort())
        {
            case Type.BOOLEAN :
                invokeConstructor(visitor, BOOLEAN_INTERNALNAME, BOOLEAN_INIT_DESCRIPTOR);
                break;
            case Type.CHAR :
                invokeConstructor(visitor, CHARACTER_INTERNALNAME, CHARACTER_INIT_DESCRIPTOR);
                break;
            case Type.BYTE :
                invokeConstructor(visitor, BYTE_INTERNALNAME, BYTE_INIT_DESCRIPTOR);
                break;
            case Type.SHORT :
                invokeConstructor(visitor, SHORT_INTERNALNAME, SHORT_INIT_DESCRIPTOR);
                break;
            case Type.INT :
                invokeConstructor(visitor, INTEGER_INTERNALNAME, INTEGER_INIT_DESCRIPTOR);
                break;
            case Type.FLOAT :
                invokeConstructor(visitor, FLOAT_INTERNALNAME, FLOAT_INIT_DESCRIPTOR);
                break;
            case Type.LONG :
                invokeConstructor(visitor, LONG_INTERNALNAME, LONG_INIT_DESCRIPTOR);
                break;
            case Type.DOUBLE :
                invokeConstructor(visitor, DOUBLE_INTERNALNAME, DOUBLE_INIT_DESCRIPTOR);
        }
    }

    /**
     * This half must be emitted before the value is loaded, because the constructor call needs the
     * new reference below its argument on the stack. Non-primitive sorts emit nothing.
     */
    public static void boxPrimitivePrepare(MethodVisitor visitor, Type type)
    {
        switch (type.getSort())
        {
            case Type.BOOLEAN :
                allocObject(visitor, BOOLEAN_INTERNALNAME);
                break;
            case Type.CHAR :
                allocObject(visitor, CHARACTER_INTERNALNAME);
                break;
            case Type.BYTE :
                allocObject(visitor, BYTE_INTERNALNAME);
                break;
            case Type.SHORT :
                allocObject(visitor, SHORT_INTERNALNAME);
                break;
            case Type.INT :
                allocObject(visitor, INTEGER_INTERNALNAME);
                break;
            case Type.FLOAT :
                allocObject(visitor, FLOAT_INTERNALNAME);
                break;
            case Type.LONG :
                allocObject(visitor, LONG_INTERNALNAME);
                break;
            case Type.DOUBLE :
                allocObject(visitor, DOUBLE_INTERNALNAME);
        }

    }

    /**
     * For example, int.class gives "I" and String.class gives "Ljava/lang/String;".
     */
    public static final String descriptor(Class clazz)
    {
        return Type.getType(clazz).getDescriptor();
    }

    public static final void invokeConstructor(MethodVisitor visitor, String internalName, String descriptor)
    {
        // The literal name here has the same value as INIT_INTERNALNAME.
        visitor.visitMethodInsn(INVOKESPECIAL, internalName, "<init>", descriptor);
    }

    public static final void invokeNoArgsConstructor(MethodVisitor visitor, String internalName)
    {
        invokeConstructor(visitor, internalName, NOARGS_INIT_DESCRIPTOR);
    }

    /**
     * The reflection modifier bits for public, private, protected, static and final have the same
     * values as the class-file access flags, so the result can be passed where ASM expects access
     * flags.
     */
    public static int getAccess(Method method)
    {
        return method.getModifiers();
    }

    /**
     * Void, array and object sorts fall to the default and give false.
     */
    public static boolean isNonVoidPrimitive(Type type)
    {
        switch (type.getSort())
        {
            case Type.BOOLEAN :
            case Type.CHAR :
            case Type.BYTE :
            case Type.SHORT :
            case Type.INT :
            case Type.FLOAT :
            case Type.LONG :
            case Type.DOUBLE :
                return true;
            default :
                return false;
        }
    }

    public static boolean isPrimitiveOrVoid(Type type)
    {
        return isNonVoidPrimitive(type) || isVoid(type);
    }

    public static boolean isVoid(Type type)
    {
        return type.getSort() == Type.VOID;
    }

    /**
     * Dots become slashes, and a slashed name passes through unchanged: "java.lang.String" gives
     * "Ljava/lang/String;". Only the reference form is built, never a primitive one.
     */
    public static String classDescriptor(String className)
    {
        return new StringBuffer(String.valueOf('L')).append(className.replace('.', '/')).append(';').toString();
    }

    /**
     * Values 0 to 5 use the one-byte ICONST forms. Every other value goes through BIPUSH, whose
     * operand is a signed byte, so callers keep the value within -128 to 127.
     */
    public static void pushIntOnStack(MethodVisitor visitor, int value)
    {
        switch (value) {
            case 0 :
                visitor.visitInsn(ICONST_0);
                break;
            case 1 :
                visitor.visitInsn(ICONST_1);
                break;
            case 2 :
                visitor.visitInsn(ICONST_2);
                break;
            case 3 :
                visitor.visitInsn(ICONST_3);
                break;
            case 4 :
                visitor.visitInsn(ICONST_4);
                break;
            case 5 :
                visitor.visitInsn(ICONST_5);
                break;
            default :
                visitor.visitIntInsn(BIPUSH, value);
        }
    }

    /**
     * Boolean, char, byte and short all live on the JVM stack as int, so they share ICONST_0.
     * References get null. Void, and any other sort, throws, because no value can stand in for
     * them.
     */
    public static void pushPrimitiveDefaultValue(MethodVisitor visitor, Type type)
    {
        switch (type.getSort()) {
            case Type.BOOLEAN:
            case Type.CHAR:
            case Type.BYTE:
            case Type.SHORT:
            case Type.INT:
                visitor.visitInsn(Opcodes.ICONST_0);
                break;
            case Type.FLOAT:
                visitor.visitInsn(Opcodes.FCONST_0);
                break;
            case Type.LONG:
                visitor.visitInsn(Opcodes.LCONST_0);
                break;
            case Type.DOUBLE:
                visitor.visitInsn(Opcodes.DCONST_0);
                break;
            case Type.ARRAY:
            case Type.OBJECT:
                visitor.visitInsn(Opcodes.ACONST_NULL);
                break;
            default:
                throw new IllegalArgumentException("Invalid type");
        }
    }

    /**
     * Each name may be either a descriptor or a class name, as typeFromAnyClassName accepts. A
     * null entry becomes a null element, and a null or empty input returns the shared empty array.
     */
    public static Type[] typeArrayFrom(String[] classNames)
    {
        if (classNames == null || classNames.length <= 0) return EMPTY_TYPE_ARRAY;
        int length = classNames.length;
        Type[] types = new Type[length];
        for (int i = 0; i < length; i++) {
            types[i] = typeFromAnyClassName(classNames[i]);
        }
        return types;
    }

    /**
     * A null or empty input returns the shared EMPTY_TYPE_ARRAY rather than a new array, so
     * callers must not write into the result.
     */
    public static Type[] typeArrayFrom(Class[] classes)
    {
        if (classes == null || classes.length <= 0) return EMPTY_TYPE_ARRAY;
        int length = classes.length;
        Type[] types = new Type[length];
        for (int i = 0; i < length; i++) {
            types[i] = Type.getType(classes[i]);
        }
        return types;
    }

    /**
     * Accepts either a descriptor (ending in ';') or a dotted/slashed class name.
     */
    public static final Type typeFromAnyClassName(String className)
    {
        if (className == null) return null;
        // Any string ending in ';' counts as a full descriptor. For example, "Ljava/lang/String;"
        // is used as is, while "java.lang.String" or "java/lang/String" is converted first.
        if (className.endsWith(";")) return Type.getType(className);
        return Type.getType(classDescriptor(className));
    }

    /**
     * The value to be returned must already be on the stack, with the type given here.
     */
    public static void returnForType(MethodVisitor visitor, Type type)
    {
        // getOpcode widens IRETURN to the typed return, and void maps to plain RETURN.
        visitor.visitInsn(type.getOpcode(IRETURN));
    }

    /**
     * Converts the Object on top of the stack to the given type. With emitReturn, a matching
     * return instruction follows, so the sequence can end a method.
     */
    public static void unboxAny(MethodVisitor visitor, Type type, boolean emitReturn)
    {
        switch (type.getSort())
        {
            // Void has no result, so the object is discarded. With emitReturn this becomes a plain
            // RETURN.
            case Type.VOID :
                visitor.visitInsn(POP);
                if (!emitReturn) break;
                returnForType(visitor, type);
                break;
            case Type.ARRAY :
                // For an array type, the type instruction takes the descriptor, for example
                // "[Ljava/lang/String;". Plain classes below use the internal name.
                visitor.visitTypeInsn(CHECKCAST, type.getDescriptor());
                if (!emitReturn) break;
                returnForType(visitor, type);
                break;
            case Type.OBJECT :
                visitor.visitTypeInsn(CHECKCAST, type.getInternalName());
                if (!emitReturn) break;
                returnForType(visitor, type);
                break;
            default :
                unboxPrimitiveWrapper(visitor, type, emitReturn);
        }
    }

    /**
     * Unboxes the wrapper on the stack; a null wrapper yields the primitive's default value.
     */
    private static void unboxPrimitiveWrapper(MethodVisitor visitor, Type type, boolean emitReturn)
    {
        // DUP lets IFNONNULL consume a copy while the original stays on the stack. On the null
        // path, POP removes that remaining null before the default is pushed, so an int target
        // turns null into 0.
        visitor.visitInsn(DUP);
        Label notNullLabel = new Label();
        visitor.visitJumpInsn(IFNONNULL, notNullLabel);
        visitor.visitInsn(POP);
        pushPrimitiveDefaultValue(visitor, type);
        if (emitReturn) returnForType(visitor, type);
        Label endLabel = new Label();
        // Without emitReturn, this jump skips the unboxing code, so both paths reach endLabel with
        // exactly one primitive on the stack.
        visitor.visitJumpInsn(GOTO, endLabel);
        // On the non-null path the stack holds a plain Object, so CHECKCAST to the wrapper class
        // is required before the xxxValue call can verify. A wrapper of the wrong class throws
        // ClassCastException at run time.
        visitor.visitLabel(notNullLabel);
        switch (type.getSort())
        {
            case Type.BOOLEAN :
                visitor.visitTypeInsn(CHECKCAST, BOOLEAN_INTERNALNAME);
                visitor.visitMethodInsn(INVOKEVIRTUAL, BOOLEAN_INTERNALNAME, BOOLEAN_VALUEMETHOD_NAME, BOOLEAN_VALUEMETHOD_DESCRIPTOR);
                break;
            case Type.CHAR :
                visitor.visitTypeInsn(CHECKCAST, CHARACTER_INTERNALNAME);
                visitor.visitMethodInsn(INVOKEVIRTUAL, CHARACTER_INTERNALNAME, CHAR_VALUEMETHOD_NAME, CHAR_VALUEMETHOD_DESCRIPTOR);
                break;
            case Type.BYTE :
                visitor.visitTypeInsn(CHECKCAST, BYTE_INTERNALNAME);
                visitor.visitMethodInsn(INVOKEVIRTUAL, BYTE_INTERNALNAME, BYTE_VALUEMETHOD_NAME, BYTE_VALUEMETHOD_DESCRIPTOR);
                break;
            case Type.SHORT :
                visitor.visitTypeInsn(CHECKCAST, SHORT_INTERNALNAME);
                visitor.visitMethodInsn(INVOKEVIRTUAL, SHORT_INTERNALNAME, SHORT_VALUEMETHOD_NAME, SHORT_VALUEMETHOD_DESCRIPTOR);
                break;
            case Type.INT :
                visitor.visitTypeInsn(CHECKCAST, INTEGER_INTERNALNAME);
                visitor.visitMethodInsn(INVOKEVIRTUAL, INTEGER_INTERNALNAME, INT_VALUEMETHOD_NAME, INT_VALUEMETHOD_DESCRIPTOR);
                break;
            case Type.FLOAT :
                visitor.visitTypeInsn(CHECKCAST, FLOAT_INTERNALNAME);
                visitor.visitMethodInsn(INVOKEVIRTUAL, FLOAT_INTERNALNAME, FLOAT_VALUEMETHOD_NAME, FLOAT_VALUEMETHOD_DESCRIPTOR);
                break;
            case Type.LONG :
                visitor.visitTypeInsn(CHECKCAST, LONG_INTERNALNAME);
                visitor.visitMethodInsn(INVOKEVIRTUAL, LONG_INTERNALNAME, LONG_VALUEMETHOD_NAME, LONG_VALUEMETHOD_DESCRIPTOR);
                break;
            case Type.DOUBLE :
                visitor.visitTypeInsn(CHECKCAST, DOUBLE_INTERNALNAME);
                visitor.visitMethodInsn(INVOKEVIRTUAL, DOUBLE_INTERNALNAME, DOUBLE_VALUEMETHOD_NAME, DOUBLE_VALUEMETHOD_DESCRIPTOR);
        }

        // The non-null path needs its own return, because the null path returned or jumped
        // separately.
        if (emitReturn) returnForType(visitor, type);
        visitor.visitLabel(endLabel);
    }
}
