/*
 * Decides which classes and methods receive the profiler's around advice. Subclasses supply
 * isProfiledClass and isProfiledMethod; the class check screens names before parsing, and a method
 * gets the one shared aspect definition only when both checks pass.
 */
package com.oblano.profiler.intercept;

import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.tracy.aspects.AspectDefinition;
import com.oblano.tracy.aspects.IAspectLocator;
import com.oblano.tracy.aspects.MethodMetadata;
import com.oblano.tracy.common.AsmTool;

/**
 * Aspect locator that advises the profiled methods with {@link MethodProfilerAspect#aroundCall}.
 */
public abstract class AbstractProfilerMethodFilter implements IAspectLocator {
	
	private static final AspectDefinition PROFILER_ASPECT =
		new AspectDefinition(MethodProfilerAspect.class, "aroundCall");
	
	
	public boolean isAdviceCandidateClass(String i_className) {
		// A null name is rejected without asking the subclass; names with '/' or '.' separators
		// are both turned into an ASM Type.
		return (i_className != null) && isProfiledClass(AsmTool.typeFromAnyClassName(i_className));
	}
	
	public AspectDefinition locateArroundMethodAspect(MethodMetadata i_metadata) {
		if (isProfiledClass(i_metadata.getDeclaringType()) && isProfiledMethod(i_metadata)) {
			return PROFILER_ASPECT;
		}
		return null;
	}
	
	
	protected abstract boolean isProfiledClass(Type i_classType);
	
	protected abstract boolean isProfiledMethod(MethodMetadata i_metadata);
}
