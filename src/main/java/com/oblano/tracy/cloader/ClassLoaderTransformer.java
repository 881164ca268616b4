package com.oblano.tracy.cloader;

import com.oblano.alien.org.objectweb.asm.ClassAdapter;
import com.oblano.alien.org.objectweb.asm.ClassReader;
import com.oblano.alien.org.objectweb.asm.ClassVisitor;
import com.oblano.alien.org.objectweb.asm.ClassWriter;
import com.oblano.alien.org.objectweb.asm.MethodVisitor;
import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.tracy.common.AsmTool;
import com.oblano.tracy.common.ClassLoaderTransformationHelper;
import com.oblano.tracy.common.NullArgumentException;
import com.oblano.tracy.common.TracyLog;

import java.security.ProtectionDomain;

/**
 * <p>
 * ClassLoaderTransformer Class. Transformation methods applied to a
 * ClassLoader's <code>defineClass</code> 'JDK internal' overloaded methods.
 * </p>
 *
 */
public class ClassLoaderTransformer {
    // constants / names used in bytecode parsing
    private static final String HELPER_BEFOREDEFINE_METHODNAME = "beforeDefineClassCall";
    /**
     * This is the default class whose static beforeDefineClassCall is invoked before each
     * defineClass call.
     */
    protected static final String DEFAULT_INSTRUMENTATION_HELPER_CLASS_INTERNALNAME = 
    	Type.getInternalName(ClassLoaderTransformationHelper.class);
    private static final String DEFINECLASS0_METHODNAME = "defineClass0";
    private static final String DEFINECLASS1_METHODNAME = "defineClass1";
    private static final String DEFINECLASS2_METHODNAME = "defineClass2";
    private static final String DEFINECLASSIMPL_METHODNAME = "defineClassImpl";
    private static final Class[] DEFINECLASS0_ARG_CLASSES = new Class[] { String.class, byte[].class, int.class, int.class, ProtectionDomain.class };
    private static final Class DEFINECLASS_RESULT_CLASS = byte[].class;
    private static final String DEFINECLASS0_METHODDESCRIPTOR = AsmTool.methodDescriptor(DEFINECLASS_RESULT_CLASS, 
    		DEFINECLASS0_ARG_CLASSES);
    // helper methods have a ClassLoader as first arg, and the ClassLoaderTransformer.DEFINECLASS0_METHODNAME signature 
    protected static final String HELPER_DEFINECLASS0_METHODDESCRIPTOR = 
        AsmTool.methodDescriptor(DEFINECLASS_RESULT_CLASS, AsmTool.concat(ClassLoader.class, DEFINECLASS0_ARG_CLASSES));
    /**
     * Holds the descriptor up to and excluding the closing ')', so a call whose first five
     * parameters match still passes the prefix check even if extra trailing parameters follow.
     */
    protected static final String DEFINECLASS0_METHODDESCRIPTOR_PREFIX = 
        DEFINECLASS0_METHODDESCRIPTOR.substring(0, DEFINECLASS0_METHODDESCRIPTOR.lastIndexOf(')'));
    protected static final String CLASSLOADER_INTERNALNAME = Type.getInternalName(ClassLoader.class);
    
    private static final String NIO_BYTEBUFFER_CLASSNAME = "java.nio.ByteBuffer";
    private static final Type NIO_BYTEBUFFER_TYPE = AsmTool.typeFromAnyClassName(NIO_BYTEBUFFER_CLASSNAME);
    protected static final String NIO_BYTEBUFFER_DESCRIPTOR = NIO_BYTEBUFFER_TYPE.getDescriptor();
    private static final Type DEFINECLASSNIO_RESULT_TYPE = NIO_BYTEBUFFER_TYPE;
    private static final Type[] DEFINECLASSNIO_ARG_TYPES = new Type[] {
        Type.getType(String.class), NIO_BYTEBUFFER_TYPE, 
        Type.getType(int.class), Type.getType(int.class), Type.getType(ProtectionDomain.class)
    };
    private static final String DEFINECLASSNIO_METHODDESCRIPTOR = 
        Type.getMethodDescriptor(DEFINECLASSNIO_RESULT_TYPE, DEFINECLASSNIO_ARG_TYPES);
    protected static final String HELPER_DEFINECLASSNIO_METHODDESCRIPTOR = 
        Type.getMethodDescriptor(DEFINECLASSNIO_RESULT_TYPE, 
        		AsmTool.concat(Type.getType(ClassLoader.class), DEFINECLASSNIO_ARG_TYPES));
    protected static final String DEFINECLASSNIO_METHODDESCRIPTOR_PREFIX = 
        DEFINECLASSNIO_METHODDESCRIPTOR.substring(0, DEFINECLASSNIO_METHODDESCRIPTOR.lastIndexOf(')'));
    private static final Class[] DEFINECLASSIMPL_ARG_CLASSES = 
        new Class[] { String.class, byte[].class, int.class, int.class, Object.class };
    private static final String DEFINECLASSIMPL_METHODDESCRIPTOR = 
        AsmTool.methodDescriptor(DEFINECLASS_RESULT_CLASS, DEFINECLASSIMPL_ARG_CLASSES);
    protected static final String HELPER_DEFINECLASSIMPL_METHODDESCRIPTOR = 
        AsmTool.methodDescriptor(DEFINECLASS_RESULT_CLASS, 
        		AsmTool.concat(ClassLoader.class, DEFINECLASSIMPL_ARG_CLASSES));
    protected static final String DEFINECLASSIMPL_METHODDESCRIPTOR_PREFIX = 
        DEFINECLASSIMPL_METHODDESCRIPTOR.substring(0, DEFINECLASSIMPL_METHODDESCRIPTOR.lastIndexOf(')'));
    
    
    /**
     * <p>
     * Returns the modified class bytes of the passed in ClassLoader.
     * </p>
     * <p>
     * Wraps the actual class loading method 'JDK internal' overloads
     * with a loading transformer call, using the default 
     * {@link com.oblano.tracy.common.ClassLoaderTransformationHelper} class as the
     * transformer.
     * </p>
     * 
     * @param cloaderClassBytes The ClassLoader class bytecode's
     * @return The modified ClassLoader class bytecode's
     * @throws NullArgumentException if cloaderClassBytes is null
     */
    public static byte[] instrumentedClassBytes(byte[] cloaderClassBytes) {
        return instrumentedClassBytes(cloaderClassBytes, DEFAULT_INSTRUMENTATION_HELPER_CLASS_INTERNALNAME);
    }
    
    /**
     * <p>
     * Returns the modified class bytes of the passed in ClassLoader.
     * </p>
     * <p>
     * Wraps the actual class loading method 'JDK internal' overloads
     * with a loading transformer call, using a custom class as the transformer.
     * </p>
     * 
     * @param cloaderClassBytes The ClassLoader class bytecode's
     * @param loadingTransformerClass
     * @return The modified ClassLoader class bytecode's
     * @throws NullArgumentException if cloaderClassBytes or loadingTransformerClass is null
     */
    public static byte[] instrumentedClassBytes(byte[] cloaderClassBytes, Class loadingTransformerClass) {
    	if (loadingTransformerClass == null) {
    		throw new NullArgumentException("loadingTransformerClass"); 
    	}
    	
        return instrumentedClassBytes(cloaderClassBytes, Type.getInternalName(loadingTransformerClass));
    }
    
    /**
     * <p>
     * Returns the modified class bytes of the passed in ClassLoader.
     * </p>
     * <p>
     * Wraps the actual class loading method 'JDK internal' overloads
     * with a loading transformer call, using a custom class as the transformer.
     * </p>
     * 
     * @param cloaderClassBytes The ClassLoader class bytecode's
     * @param loadingTransformerClassInternalName
     * @return The modified ClassLoader class bytecode's
     * @throws NullArgumentException if cloaderClassBytes or loadingTransformerClassInternalName is null
     */
    public static byte[] instrumentedClassBytes(byte[] cloaderClassBytes, 
            String loadingTransformerClassInternalName) {
    	
    	if (cloaderClassBytes == null) {
    		throw new NullArgumentException("cloaderClassBytes");
    	}
        if (loadingTransformerClassInternalName == null) {
            throw new NullArgumentException("loadingTransformerClassInternalName");
        }
        
        try {
            // (true) argument computes the maximum stack size and local variables
            ClassWriter writer = new ClassWriter(true);
            ClassLoaderVisitor visitor = new ClassLoaderVisitor(writer, loadingTransformerClassInternalName);
        	ClassReader reader = new ClassReader(cloaderClassBytes);
        	// Returns the original bytes on any failure, including the Error thrown for an
        	// unexpected signature, so callers never receive a half-rewritten class.
        	reader.accept(visitor, false);
            return writer.toByteArray();
        } catch(Throwable any) {
            // all errors ignored, original bytes will do
        	TracyLog.error("Error patching ClassLoader with transformer '" + loadingTransformerClassInternalName + "'.", any);
        	// The error is logged, and the input array itself is returned.
        	return cloaderClassBytes;
        }
    }
    
    /**
     * This is a static utility and is never instantiated.
     */
    private ClassLoaderTransformer() { }
    
    /**
     * <p>
     * ClassLoaderVisitor Inner Class. Visitor (updates ClassWriter instance) 
     * that only modifies the ClassLoader class, to call a helper class
     * before the JDK defineClass methods are called.
     * </p>
     *
     */
    private static class ClassLoaderVisitor extends ClassAdapter {
    	
    	private final String m_loadingTransformerClassInternalName;
    	private String m_visitedClassName;
    	
    	public ClassLoaderVisitor(ClassVisitor cv, String loadingTransformerClassInternalName) {
			super(cv);
			m_loadingTransformerClassInternalName = loadingTransformerClassInternalName;
		}
    	
    	/* 
    	 * (non-Javadoc)
		 * @see org.objectweb.asm.ClassAdapter#visit(int, int, java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
		 */
		public void visit(int version, int access, String classInternalName, String signature, String superName,
				String[] interfaces) {
			// Records the class name so that visitMethod can decide whether to instrument.
			m_visitedClassName = classInternalName;
			cv.visit(version, access, classInternalName, signature, superName, interfaces);
		}

    	/* (non-Javadoc)
		 * @see org.objectweb.asm.ClassAdapter#visitMethod(int, java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
		 */
		public MethodVisitor visitMethod(int access, String name, String desc, String signature,
				String[] exceptions) {
			
			MethodVisitor defaultVisitor = super.visitMethod(access, name, desc, signature, exceptions);
			// Only java/lang/ClassLoader itself has its methods rewritten; any other class passes
			// through unchanged.
			if (ClassLoaderTransformer.CLASSLOADER_INTERNALNAME.equals(m_visitedClassName)) {
				return new DefineClassCallsInstrumentationVisitor(defaultVisitor,
						m_loadingTransformerClassInternalName, access, Type.getArgumentTypes(desc));
			} else {
				return defaultVisitor;
			}
		}
    }
    
    /**
     * <p>
     * CodeVisitor Inner Class. Visitor 
     * (updates ClassWriter instance via underlying MethodWriter instance) 
     * that only modifies the calls to the JDK defineClass methods of
     * the ClassLoader, to call a helper class before the defineClass methods are called.
     * </p>
     *
     */
    private static class DefineClassCallsInstrumentationVisitor extends RemappingCodeVisitor {

    	private final String m_loadingTransformerClassInternalName;
    	
		public DefineClassCallsInstrumentationVisitor(MethodVisitor mv, String loadingTransformerClassInternalName, int access, Type[] argumentsTypes) {
			super(mv, access, argumentsTypes);
			m_loadingTransformerClassInternalName = loadingTransformerClassInternalName;
		}
		
    	/* 
    	 * (non-Javadoc)
		 * @see org.objectweb.asm.MethodAdapter#visitMethodInsn(int, java.lang.String, java.lang.String, java.lang.String)
		 */
		public void visitMethodInsn(int opcode, String typeOwnerInternalName, String name, String desc) {
			if (CLASSLOADER_INTERNALNAME.equals(typeOwnerInternalName)) {
				// defineClass0 and defineClass1 share the byte[] descriptor layout; defineClass2
				// is the ByteBuffer overload.
				if (DEFINECLASS0_METHODNAME.equals(name) || DEFINECLASS1_METHODNAME.equals(name)) {
                    instrumentCall(false, name, desc, DEFINECLASS0_METHODDESCRIPTOR_PREFIX, 
                    		HELPER_DEFINECLASS0_METHODDESCRIPTOR);
                } else if (DEFINECLASS2_METHODNAME.equals(name)) {
                    instrumentCall(true, name, desc, DEFINECLASSNIO_METHODDESCRIPTOR_PREFIX, 
                    		HELPER_DEFINECLASSNIO_METHODDESCRIPTOR);
                } else if (DEFINECLASSIMPL_METHODNAME.equals(name)) {
                    instrumentCall(false, name, desc, DEFINECLASSIMPL_METHODDESCRIPTOR_PREFIX, 
                    		HELPER_DEFINECLASSIMPL_METHODDESCRIPTOR);
                } else {
                	// unexpected method name!
                	TracyLog.debug("Unexpected class loader method: '" + name + "'. No instrumentation made.");
                }
			}
			// The original call is always emitted; after instrumentCall the stack holds the
			// rebuilt arguments in the same order the call expects.
			super.visitMethodInsn(opcode, typeOwnerInternalName, name, desc);
		}
		
		private void instrumentCall(boolean currentlyNio, String methodName, String desc, 
		        String defaultDescriptorPrefix, String helperDescriptor) throws Error {
			Type[] argsTypes = Type.getArgumentTypes(desc);
			final int originalArgsCount = argsTypes.length;
			// Fewer than five arguments, or a leading signature that differs, means the layout
			// assumed by steps 2 to 4 would not hold, so the whole rewrite is aborted and the
			// caller falls back to the original bytes.
			if ((originalArgsCount < 5) || (!desc.startsWith(defaultDescriptorPrefix))) {
				String descMsg = "Unsupported NON standard JDK " + methodName + "() native method signature: " + desc;
				throw new Error(descMsg);
			}
			
            // STEP 1: store all original ClassLoader method arguments
			int[] localVarsIndices = new int[originalArgsCount];
			// Arguments are popped in reverse because the last one is on top of the operand stack;
			// each gets a fresh local slot sized for its type, so a long or double takes two
			// slots.
			for(int i = originalArgsCount - 1; i >= 0; --i) {
			    localVarsIndices[i] = nextLocal(argsTypes[i].getSize());
			    mv.visitVarInsn(argsTypes[i].getOpcode(Opcodes.ISTORE), localVarsIndices[i]);
			}
			// STEP 2: re-load the first five original ClassLoader method arguments
			for(int i = 0; i < 5; i++) {
				mv.visitVarInsn(argsTypes[i].getOpcode(Opcodes.ILOAD), localVarsIndices[i]);
			}
			
			// STEP 3: invoke the BEFORE DEFINE CLASS helper method call
			int classBytesLocalVarIndex = localVarsIndices[1];
            // The helper descriptor starts with a ClassLoader, which the receiver already on the
            // stack beneath the reloaded arguments fills; its byte[] or ByteBuffer result replaces
            // the class bytes local.
            super.visitMethodInsn(Opcodes.INVOKESTATIC, m_loadingTransformerClassInternalName, 
            		HELPER_BEFOREDEFINE_METHODNAME, helperDescriptor);
            mv.visitVarInsn(Opcodes.ASTORE, classBytesLocalVarIndex);
			
            // STEP 4: call the actual defineClass method
            mv.visitVarInsn(Opcodes.ALOAD, 0); // push ClassLoader instance
            // push ClassLoader original method arguments up the byte[] class bytes argument
			for(int i = 0; i < 2; i++) {
				mv.visitVarInsn(argsTypes[i].getOpcode(Opcodes.ILOAD), localVarsIndices[i]);
			}
			// push byte[] class bytes argument offset (always 0 for visitor)
			mv.visitInsn(Opcodes.ICONST_0);
			// push byte[] class bytes argument length
			// TODO: if class bytes is null, this fails!!
			mv.visitVarInsn(Opcodes.ALOAD, classBytesLocalVarIndex);
			// For the ByteBuffer variant, remaining() gives the count from the current position to
			// the limit; for byte[], ARRAYLENGTH is used.
			if (currentlyNio) {
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, NIO_BYTEBUFFER_TYPE.getInternalName(), "remaining", "()I");
			}
			else {
				mv.visitInsn(Opcodes.ARRAYLENGTH);
			}
			// push any additional original ClassLoader method argument
			for(int i = 4; i < originalArgsCount; i++) {
				mv.visitVarInsn(argsTypes[i].getOpcode(Opcodes.ILOAD), localVarsIndices[i]);
			}
		}
    }
}
