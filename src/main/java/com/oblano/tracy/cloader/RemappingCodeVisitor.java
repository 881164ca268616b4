package com.oblano.tracy.cloader;

import com.oblano.alien.org.objectweb.asm.MethodVisitor;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.alien.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * <p>
 * RemappingCodeVisitor Class. Method adapter that moves the method's own local
 * variables out of the way, so that {@link #nextLocal(int)} hands out slots that
 * never collide with them. Instructions written straight to <code>mv</code> use
 * the final slot numbers.
 * </p>
 *
 */
public class RemappingCodeVisitor extends LocalVariablesSorter {

    public RemappingCodeVisitor(MethodVisitor mv, int access, Type[] argumentTypes) {
        // The descriptor only tells the sorter how many slots the arguments take, so the return
        // type does not matter. E.g. an instance method taking a String and a long holds slots 0
        // to 3.
        super(access, Type.getMethodDescriptor(Type.VOID_TYPE, argumentTypes), mv);
    }

    /**
     * @param size 1, or 2 for a long or a double
     * @return the first of the new slots
     */
    protected int nextLocal(int size) {
        return newLocal(size);
    }
}
