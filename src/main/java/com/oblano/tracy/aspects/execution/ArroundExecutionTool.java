package com.oblano.tracy.aspects.execution;

import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.tracy.aspects.MethodMetadata;

/**
 * Utilities for arround execution-style instrumentation.
 * 
 */
public class ArroundExecutionTool {
	/**
	 * Returns the method descriptor of the joinpoint's static invoke method.
	 * <p/>
	 * For instance methods, the invoke method will have an additional first argument (the instance). 
	 */
	public static final String invokeMethodDescriptor( MethodMetadata methodMetadata ) {
		
		// A static method has no receiver, so the descriptor passes through unchanged.
		boolean isStatic = (methodMetadata.getAccess() & Opcodes.ACC_STATIC) != 0;
		if( isStatic ) 
		{
			return methodMetadata.getDescriptor();
		}
		
		// Prepends the declaring type as the first argument. For example, (ILjava/lang/String;)J
		// on pkg/Foo becomes (Lpkg/Foo;ILjava/lang/String;)J.
		Type[] argumentTypes = methodMetadata.getArgumentTypes();
		Type[] newArgumentTypes = new Type[ argumentTypes.length + 1 ];
		newArgumentTypes[0] = methodMetadata.getDeclaringType();
		for (int i = 0; i < argumentTypes.length; i++) {
			newArgumentTypes[ i + 1 ] = argumentTypes[i]; 
		}
		
		return Type.getMethodDescriptor( methodMetadata.getReturnType(), newArgumentTypes );		
	}
}
