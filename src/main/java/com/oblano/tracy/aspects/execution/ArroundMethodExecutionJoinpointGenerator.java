package com.oblano.tracy.aspects.execution;

import com.oblano.alien.org.objectweb.asm.ClassWriter;
import com.oblano.alien.org.objectweb.asm.MethodVisitor;
import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.tracy.aspects.AspectDefinition;
import com.oblano.tracy.aspects.MethodMetadata;
import com.oblano.tracy.aspects.NamingTool;
import com.oblano.tracy.common.AsmTool;
import com.oblano.tracy.common.NullArgumentException;
import com.oblano.tracy.common.TracyLog;

/**
 * Generates the arround execution joinpoint class for a specific
 * {@link MethodMetadata}.
 * 
 */
public class ArroundMethodExecutionJoinpointGenerator {
	/**
	 * Must match the MethodMetadata constructor called in the static initializer: declaring class
	 * name, access, name, descriptor, exception names.
	 */
	static final private String METHOD_METADATA_INIT_DESCRIPTOR = AsmTool.methodDescriptor(
			void.class,
			new Class[] {
					String.class,
					int.class,
					String.class,
					String.class,
					String[].class } );

	private static final Class METHOD_METADATA_CLASS = MethodMetadata.class;
	private static final Class ARROUNDMETHODEXECUTION_JOINPOINT_INTERFACE = IArroundMethodExecutionJoinpoint.class;

	private final static String METHOD_METADATA_DESCRIPTOR = AsmTool
			.descriptor( METHOD_METADATA_CLASS );
	private final static String METHOD_METADATA_FIELDNAME = "m_methodMetadata";
	private final static String INSTANCE_FIELDNAME = "m_instance";
	private final static String METHOD_METADATA_INTERNALNAME = Type.getInternalName( METHOD_METADATA_CLASS );
	private final static String ARROUND_METHOD_JOINPOINT_INTERFACE_INTERNALNAME = Type.getInternalName( ARROUNDMETHODEXECUTION_JOINPOINT_INTERFACE );

	private final static String ARGUMENT_FIELDNAME_PREFIX = "m_argument_";

	private final static String GETARGUMENTS_METHODNAME = "getArguments";
	private final static String GETMETHODMETADATA_METHODNAME = "getMethodMetadata";
	private final static String GETINSTANCE_METHODNAME = "getInstance";
	private final static String PROCEED_METHODNAME = "proceed";
	
	private final static String[] THROWS_THROWABLE = new String[] { AsmTool.THROWABLE_INTERNALNAME };
	
	private final static String ASPECT_HANDLERMETHOD_METHODDESCRIPTOR = AsmTool.methodDescriptor(
			Object.class, new Class[] { ARROUNDMETHODEXECUTION_JOINPOINT_INTERFACE } );

	private final AspectDefinition m_aspectDefinition;
	private final MethodMetadata m_methodMetadata;
	private final String m_joinPointClassInternalName;
	private final String m_joinPointClassName;
	private final String m_originalLogicMethodName;
	private final boolean m_isStaticMethod;
	private final int m_instrumentedMethodIndex;


	/**
	 * Stays null until createFieldsForArguments runs. getArguments, proceed and invoke index into
	 * it, so field creation must come first.
	 */
	private String[] m_argumentFieldNames; // set up during field creation

	/**
	 * 
	 * @param methodMetadata
	 *            The metadata of the method which is to perform the arround
	 *            execution
	 * @param originalLogicMethodName
	 *            The name of the proxied-method.
	 */
	public ArroundMethodExecutionJoinpointGenerator(
			MethodMetadata methodMetadata, AspectDefinition aspectDefinition,
			String originalLogicMethodName,
			int instrumentedMethodIndex ) {

		if( methodMetadata == null ) {
			throw new NullArgumentException( "methodMetadata" );
		}

		if( aspectDefinition == null ) {
			throw new NullArgumentException( "aspectDefinition" );
		}
		
		if( originalLogicMethodName == null ) {
			throw new NullArgumentException( "originalLogicMethodName" );
		}
		
		m_methodMetadata = methodMetadata;
		m_originalLogicMethodName = originalLogicMethodName;
		m_aspectDefinition = aspectDefinition; 
		m_instrumentedMethodIndex = instrumentedMethodIndex;

		int access = m_methodMetadata.getAccess();
		m_isStaticMethod = (access & Opcodes.ACC_STATIC) != 0;
		
		m_joinPointClassInternalName = NamingTool.joinPointClassInternalName(
				m_methodMetadata, m_instrumentedMethodIndex );
		m_joinPointClassName = m_joinPointClassInternalName.replace( '/', '.' );

		TracyLog.debug( "Generating joinPoint " + m_joinPointClassName
				+ " for method " + m_methodMetadata );

		TracyLog.debug( "  > JoinPoint internal name: '"
				+ m_joinPointClassInternalName + "'" );
	}

	public String getJoinPointClassInternalName() {
		return m_joinPointClassInternalName;
	}

	public String getJoinPointClassName() {
		return m_joinPointClassName;
	}

	public byte[] createdClassBytes() {
		// The true flag makes the writer compute max stack and locals, which is why every method
		// ends with visitMaxs(0, 0).
		ClassWriter cw = new ClassWriter( true );

		declareJoinPointClass( cw );

		// Fields to hold method metadata, instance and method arguments.
		createRegularFields( cw );
		// Only instance methods get an instance field. getInstance, proceed and invoke check the
		// same flag, so they stay consistent.
		if( !isStaticMethod() ) {
			createFieldForInstance( cw );
		}
		// Must precede the method builders below, because it fills m_argumentFieldNames.
		createFieldsForArguments( cw );

		// Now the static initializer (to initialize method metadata for the
		// joinpoint)
		createStaticInitialization( cw );

		// The trivial constructor.
		createConstructor( cw );

		createMethodGetInstance( cw );
		createMethodGetMethodMetadata( cw );
		createMethodGetArguments( cw );

		// The "proceed" method which will carry the logic of the original,
		// intercepted method.
		createMethodProceed( cw );
		
		// The static "invoke" method which creates the joinpoint and calls the aspect handler.
		createMethodInvoke( cw );
		
		cw.visitEnd();

		return cw.toByteArray();
	}

	private void getFieldVisit( MethodVisitor mv, String name, String desc ) {
		visitFieldInsn( mv, Opcodes.GETFIELD, name, desc );
	}

	private void getStaticFieldVisit( MethodVisitor mv, String name, String desc ) {
		visitFieldInsn( mv, Opcodes.GETSTATIC, name, desc );
	}

	private boolean isStaticMethod() {
		return m_isStaticMethod;
	}

	private void createConstructor( ClassWriter cw ) {
		// Private, so instances are created only by the static invoke method of this class.
		int access = Opcodes.ACC_PRIVATE;

		MethodVisitor mv = cw.visitMethod( access, "<init>",
				AsmTool.NOARGS_INIT_DESCRIPTOR, null, null );
		mv.visitCode();
		mv.visitVarInsn( Opcodes.ALOAD, 0 );
		mv.visitMethodInsn( Opcodes.INVOKESPECIAL, AsmTool.OBJECT_INTERNALNAME,
				"<init>", AsmTool.NOARGS_INIT_DESCRIPTOR );
		mv.visitInsn( Opcodes.RETURN );
		mv.visitMaxs( 0, 0 ); // rely on visitMaxs(0,0) calling ClassWriter
		// and forcing real max-analysis
		mv.visitEnd();
	}

	private void createFieldForInstance( ClassWriter cw ) {
		int access = Opcodes.ACC_PRIVATE;

		AsmTool.createField( cw, access, INSTANCE_FIELDNAME, m_methodMetadata
				.getDeclaringType().getDescriptor() );
	}

	private void createFieldsForArguments( ClassWriter cw ) {
		int access = Opcodes.ACC_PRIVATE;

		Type[] argumentTypes = m_methodMetadata.getArgumentTypes();
		m_argumentFieldNames = new String[argumentTypes.length];

		for( int i = 0; i < argumentTypes.length; i++ ) {
			// Fields are named by position, m_argument_0, m_argument_1, and so on. Each keeps the
			// exact argument type, so primitives are stored unboxed.
			String argFieldName = ARGUMENT_FIELDNAME_PREFIX + i;
			m_argumentFieldNames[i] = argFieldName;
			cw.visitField( access, argFieldName, argumentTypes[i].getDescriptor(),
					null, null );
		}
	}

	private void createMethodGetArguments( ClassWriter cw ) {
		int access = Opcodes.ACC_PUBLIC;

		MethodVisitor mv = cw.visitMethod( access, GETARGUMENTS_METHODNAME,
				AsmTool.methodDescriptor( Object[].class ), null, null );
		mv.visitCode();

		Type[] argumentTypes = m_methodMetadata.getArgumentTypes();
		final int argumentCount = argumentTypes.length;

		// Prepare the array of objects
		AsmTool.createObjectArray( mv, AsmTool.OBJECT_INTERNALNAME, argumentCount );

		// .. and fill them up with field values
		for( int i = 0; i < argumentCount; i++ ) {
			final Type argumentType = argumentTypes[i];

			boolean isNonVoidPrimitive = AsmTool.isNonVoidPrimitive(argumentType);

			// Keeps the array reference for the next iteration, since AASTORE consumes one copy.
			mv.visitInsn( Opcodes.DUP ); // duplicate the array reference
			AsmTool.pushIntOnStack( mv, i );

			// The boxing prepare step is emitted before the value is loaded, and the finalize step
			// after it. The two calls must stay paired around the GETFIELD.
			if( isNonVoidPrimitive ) {
				AsmTool.boxPrimitivePrepare( mv, argumentType );
			}

			// load the argument and box if needed
			mv.visitVarInsn( Opcodes.ALOAD, 0 );
			getFieldVisit( mv, m_argumentFieldNames[i], argumentType
					.getDescriptor() );

			if( isNonVoidPrimitive ) {
				AsmTool.boxPrimitiveFinalize( mv, argumentType );
			}

			mv.visitInsn( Opcodes.AASTORE );
		}

		mv.visitInsn( Opcodes.ARETURN );

		mv.visitMaxs( 0, 0 );
		mv.visitEnd();
	}

	private void createMethodGetInstance( ClassWriter cw ) {
		MethodVisitor mv = cw.visitMethod( Opcodes.ACC_PUBLIC,
				GETINSTANCE_METHODNAME, AsmTool.methodDescriptor( Object.class ),
				null, null );
		mv.visitCode();

		if( isStaticMethod() ) {
			// A static method has no receiver, so getInstance returns null.
			mv.visitInsn( Opcodes.ACONST_NULL );
		}
		else {
			mv.visitVarInsn( Opcodes.ALOAD, 0 );
			getFieldVisit( mv, INSTANCE_FIELDNAME, m_methodMetadata
					.getDeclaringType().getDescriptor() );
		}

		mv.visitInsn( Opcodes.ARETURN );

		mv.visitMaxs( 0, 0 );
		mv.visitEnd();
	}

	private void createMethodGetMethodMetadata( ClassWriter cw ) {
		MethodVisitor mv = cw.visitMethod( Opcodes.ACC_PUBLIC,
				GETMETHODMETADATA_METHODNAME, AsmTool.methodDescriptor( METHOD_METADATA_CLASS ),
				null, null );
		mv.visitCode();

		getStaticFieldVisit( mv, METHOD_METADATA_FIELDNAME, METHOD_METADATA_DESCRIPTOR );
	
		mv.visitInsn( Opcodes.ARETURN );

		mv.visitMaxs( 0, 0 );
		mv.visitEnd();
	}
	
	private void createMethodInvoke( ClassWriter cw ) {
		// No visibility flag is set, so invoke has package access. Its descriptor comes from
		// invokeMethodDescriptor, so the receiver, if any, is parameter 0.
		MethodVisitor mv = cw.visitMethod( Opcodes.ACC_STATIC | Opcodes.ACC_FINAL,
				"invoke",
				ArroundExecutionTool.invokeMethodDescriptor(m_methodMetadata),
				null, THROWS_THROWABLE );
		mv.visitCode();
		
		Type proceedReturnType = m_methodMetadata.getReturnType();
		Type[] argumentTypes = m_methodMetadata.getArgumentTypes();
		int argumentCount = argumentTypes.length;


		// Establish the slots the parameters and the new object will occupy.
		int slot = 0;
		
		// the instance - -1 in a static method, otherwise the first slot.
		final int instanceArgumentSlot;
		// -1 is only a marker; it is read only on the non-static path.
		if( isStaticMethod() ) {
			instanceArgumentSlot = -1; 
		}
		else {
			instanceArgumentSlot = slot;
			// The receiver is a reference, so this advances by 1.
			slot += m_methodMetadata.getDeclaringType().getSize();
		}

		// the parameters - find the beginning and store the next argument slot.
		int firstArgumentSlot;		
		// With no arguments the loop below never runs, so the -1 marker is never used as a slot.
		if( argumentCount > 0 ) {
			firstArgumentSlot = slot;
			for (int i = 0; i < argumentCount;i++) {
				// Long and double take two slots. For example, an instance method (JI) puts the
				// receiver in slot 0, the long in 1–2, the int in 3, and the joinpoint in 4.
				slot += argumentTypes[i].getSize();
			}
		}
		else {
			firstArgumentSlot = -1;
		}
		
		// Now the joinpoint.
		final int joinPointArgumentSlot = slot;
		AsmTool.newInitializedInstance( mv, m_joinPointClassInternalName );
		mv.visitVarInsn( Opcodes.ASTORE, joinPointArgumentSlot );
		
		// Fill the values.
		if( !isStaticMethod() ) {
			mv.visitVarInsn( Opcodes.ALOAD, joinPointArgumentSlot );
			mv.visitVarInsn( Opcodes.ALOAD, instanceArgumentSlot );
			putFieldVisit( mv, INSTANCE_FIELDNAME, m_methodMetadata
					.getDeclaringType().getDescriptor() );
		}

		int argSlot = firstArgumentSlot; 
		for (int i = 0; i < argumentCount; i++) {
			mv.visitVarInsn( Opcodes.ALOAD, joinPointArgumentSlot );
			final Type argumentType = argumentTypes[i];
			// argSlot is advanced by the value this returns, so two-slot arguments are skipped
			// correctly.
			argSlot = AsmTool.loadedOperandIndex( mv, 
					argumentType, argSlot );
					
			putFieldVisit( mv, 
					m_argumentFieldNames[i], 
					argumentType.getDescriptor() );
		}
			
		// call the aspect handler with the joinpoint
		mv.visitVarInsn( Opcodes.ALOAD, joinPointArgumentSlot );
		// The aspect handler must be a static method taking the joinpoint interface and returning
		// Object.
		mv.visitMethodInsn( Opcodes.INVOKESTATIC, 
				Type.getInternalName( m_aspectDefinition.getAspectClass() ), 
				m_aspectDefinition.getAspectMethodName(), 
				ASPECT_HANDLERMETHOD_METHODDESCRIPTOR );

		// return directly and unbox if needed
		AsmTool.unboxAny(mv, proceedReturnType, false);
		AsmTool.returnForType(mv, proceedReturnType);
		
		mv.visitMaxs( 0, 0 );
		mv.visitEnd();
	}
	
	private void createMethodProceed( ClassWriter cw ) {
		MethodVisitor mv = cw.visitMethod( Opcodes.ACC_PUBLIC,
				PROCEED_METHODNAME, AsmTool.methodDescriptor( Object.class ), null, 
				THROWS_THROWABLE );
		mv.visitCode();

		Type returnType = m_methodMetadata.getReturnType();
		Type[] argumentTypes = m_methodMetadata.getArgumentTypes();
		int argumentCount = argumentTypes.length;

		final boolean isNonVoidPrimitive = AsmTool.isNonVoidPrimitive(returnType); 
		final boolean isVoid = AsmTool.isVoid( returnType ); 

		// The prepare step must come before the receiver and arguments are pushed, so that
		// finalize can box the result after the call.
		if( isNonVoidPrimitive ) {
			AsmTool.boxPrimitivePrepare( mv, returnType );
		}
		
		if( !isStaticMethod() ) {
			// load the instance if non-static
			mv.visitVarInsn( Opcodes.ALOAD, 0 );

			getFieldVisit( mv, INSTANCE_FIELDNAME, m_methodMetadata
					.getDeclaringType().getDescriptor() );
		}

		// load the parameters.
		for( int i = 0; i < argumentCount; i++ ) {
			// Arguments are pushed in declaration order from the per-position fields, rebuilding
			// the original call.
			mv.visitVarInsn( Opcodes.ALOAD, 0 );
			getFieldVisit( mv, m_argumentFieldNames[i], argumentTypes[i]
					.getDescriptor() );
		}

		// invoke the origin
		invokeOriginalLogicMethod( mv );

		// proceed always returns Object, so a void method yields null.
		if( isVoid ) {
			mv.visitInsn( Opcodes.ACONST_NULL );
		}
		else {
			if( isNonVoidPrimitive ) {
				AsmTool.boxPrimitiveFinalize( mv, returnType );
			}
		}


		// return directly
		mv.visitInsn( Opcodes.ARETURN );

		mv.visitMaxs( 0, 0 );
		mv.visitEnd();
	}

	private void createRegularFields( ClassWriter cw ) {
		// Static and final: it is assigned once in <clinit> and shared by all joinpoints of this
		// method.
		int access = Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL
				| Opcodes.ACC_STATIC;
		AsmTool.createField( cw, access, METHOD_METADATA_FIELDNAME,
				METHOD_METADATA_DESCRIPTOR );
	}

	private void createStaticInitialization( ClassWriter cw ) {
		MethodVisitor mv = cw.visitMethod( Opcodes.ACC_STATIC, "<clinit>",
				AsmTool.NOARGS_INIT_DESCRIPTOR, null, null );
		mv.visitCode();

		// Allocate a MethodMetadata
		AsmTool.allocObject( mv, METHOD_METADATA_INTERNALNAME );

		// push all arguments to the constructor
		pushMethodMetadataInitArgs( mv );

		// invoke the constructor
		AsmTool.invokeConstructor( mv, METHOD_METADATA_INTERNALNAME,
				METHOD_METADATA_INIT_DESCRIPTOR );

		// And set the static field in the joinpoint class.
		putStaticFieldVisit( mv, METHOD_METADATA_FIELDNAME, METHOD_METADATA_DESCRIPTOR );

		mv.visitInsn( Opcodes.RETURN );
		mv.visitMaxs( 0, 0 ); // rely on visitMaxs(0,0) calling ClassWriter
		// and forcing real max-analysis
		mv.visitEnd();
	}

	private void declareJoinPointClass( ClassWriter cw ) {
		// Targets the 1.3 class-file version. The class is final and implements the joinpoint
		// interface with Object as its superclass.
		cw.visit( Opcodes.V1_3,
				Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER,
				getJoinPointClassInternalName(),
				null, AsmTool.OBJECT_INTERNALNAME,
				new String[] { ARROUND_METHOD_JOINPOINT_INTERFACE_INTERNALNAME } );
	}

	private void invokeOriginalLogicMethod( MethodVisitor mv ) {
		// INVOKEVIRTUAL dispatches the renamed original-logic method on the stored instance.
		int inv = isStaticMethod() ? Opcodes.INVOKESTATIC
				: Opcodes.INVOKEVIRTUAL;

		mv.visitMethodInsn( inv,
				m_methodMetadata.getDeclaringType().getInternalName(),
				m_originalLogicMethodName, m_methodMetadata.getDescriptor() );
	}

	/**
	 * Emits a field instruction on a member field of the generated joinpoint
	 * class.
	 * 
	 * @param mv
	 *            the method visitor to emit the instruction on
	 * @param opcode
	 *            the field opcode (GETFIELD, PUTFIELD, GETSTATIC, PUTSTATIC)
	 * @param fieldName
	 *            name of the field
	 * @param fieldDescriptor
	 *            field descriptor
	 */
	private void visitFieldInsn(
				MethodVisitor mv, 
				int opcode, 
				String fieldName, 
				String fieldDescriptor ) {
		mv.visitFieldInsn( opcode, getJoinPointClassInternalName(), fieldName,
				fieldDescriptor );
	}
	
	private void pushMethodMetadataInitArgs( MethodVisitor mv ) {
		// Arg0: declaringClassName
		mv.visitLdcInsn( m_methodMetadata.getDeclaringType().getClassName() );

		// Arg1: access
		AsmTool.pushIntOnStack( mv, m_methodMetadata.getAccess() );

		// Arg2: name
		mv.visitLdcInsn( m_methodMetadata.getName() );

		// Arg3: methodDescriptor
		mv.visitLdcInsn( m_methodMetadata.getDescriptor() );

		// Arg4: thrown exceptions (array of Strings)
		Type[] exceptionTypes = m_methodMetadata.getExceptionTypes();
		// An empty exception list still produces a zero-length array, never null.
		int exceptionCount = exceptionTypes.length;
		// Prepare the array of strings
		AsmTool.createObjectArray( mv, AsmTool.STRING_INTERNALNAME, exceptionCount );

		// .. and fill them up with the exception class names
		for( int i = 0; i < exceptionCount; i++ ) {
			final Type exceptionType = exceptionTypes[i];
			String exceptionTypeName = exceptionType.getClassName();
			AsmTool.initializeStringArrayElement( mv, i, exceptionTypeName );
		}

	}
	
	private void putFieldVisit( MethodVisitor mv, String fieldName, String fieldDescriptor ) {
		visitFieldInsn( mv, Opcodes.PUTFIELD, fieldName, fieldDescriptor );
	}
	
	/**
	 * Emits a PUTSTATIC on the given static field of the joinpoint class.
	 */		
	private void putStaticFieldVisit( MethodVisitor mv, String fieldName, String fieldDescriptor ) {
		visitFieldInsn( mv, Opcodes.PUTSTATIC, fieldName, fieldDescriptor );
	} 

}
