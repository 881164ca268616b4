/*
 * Checks the ClassLoader patch on a synthetic java/lang/ClassLoader built with ASM, whose
 * byte-array and ByteBuffer defineClass methods call native defineClass1 and defineClass2.
 * instructions() flattens the patched bytes into strings such as "CALL owner.nameDesc", "STORE n"
 * and "END", and the tests compare those lists. A further test checks that JarBuilder writes a jar
 * with a manifest and the ClassLoader entry.
 */
package com.oblano.tracy.cloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.oblano.alien.org.objectweb.asm.ClassReader;
import com.oblano.alien.org.objectweb.asm.ClassWriter;
import com.oblano.alien.org.objectweb.asm.MethodVisitor;
import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.alien.org.objectweb.asm.commons.EmptyVisitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ClassLoader patch, on a class shaped like the java/lang/ClassLoader of a JDK 8.
 */
public class ClassLoaderTransformerTest {

    /**
     * Descriptors of the two native calls with six arguments; the last test shows that a
     * defineClass1 with another descriptor is not patched.
     */
    private static final String DEFINECLASS1_DESCRIPTOR =
        "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;Ljava/lang/String;)Ljava/lang/Class;";
    private static final String DEFINECLASS2_DESCRIPTOR =
        "(Ljava/lang/String;Ljava/nio/ByteBuffer;IILjava/security/ProtectionDomain;Ljava/lang/String;)Ljava/lang/Class;";
    /**
     * Internal name with '/' separators, since the CALL strings use ASM's internal owner names.
     */
    private static final String HELPER = ClassLoaderTransformer.DEFAULT_INSTRUMENTATION_HELPER_CLASS_INTERNALNAME;

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void jarHoldsManifestAndClassLoader() throws Exception {
        File jar = new File(m_folder.getRoot(), "cl.jar");

        // The output jar path is JarBuilder's only argument here.
        JarBuilder.main(new String[] { jar.getPath() });

        try (JarFile jarFile = new JarFile(jar)) {
            assertEquals("1.0", jarFile.getManifest().getMainAttributes().getValue("Manifest-Version"));
            assertTrue(jarFile.getEntry(JarBuilder.CLASS_LOADER_RESOURCE_NAME).getSize() > 0);
        }
    }

    @Test
    public void eachDefineCallIsPrecededByTheHelperCallInItsForm() {
        // Built with the six-argument defineClass1 descriptor, so both methods get patched.
        byte[] patched = ClassLoaderTransformer.instrumentedClassBytes(jdk8ClassLoader(DEFINECLASS1_DESCRIPTOR));

        List<String> calls = new ArrayList<>();
        for (String instruction : instructions(patched)) {
            // Only calls are compared; loads, stores and LDCs are dropped.
            if (instruction.startsWith("CALL ")) {
                calls.add(instruction);
            }
        }
        // Each helper call comes straight before the native call of its own form, byte-array
        // method first; in the ByteBuffer method a remaining() call also sits between the helper
        // and defineClass2.
        assertEquals(Arrays.asList(
            "CALL " + HELPER + ".beforeDefineClassCall" + ClassLoaderTransformer.HELPER_DEFINECLASS0_METHODDESCRIPTOR,
            "CALL java/lang/ClassLoader.defineClass1" + DEFINECLASS1_DESCRIPTOR,
            "CALL " + HELPER + ".beforeDefineClassCall" + ClassLoaderTransformer.HELPER_DEFINECLASSNIO_METHODDESCRIPTOR,
            "CALL java/nio/ByteBuffer.remaining()I",
            "CALL java/lang/ClassLoader.defineClass2" + DEFINECLASS2_DESCRIPTOR), calls);
    }

    @Test
    public void ownLocalsStayIntact() {
        byte[] patched = ClassLoaderTransformer.instrumentedClassBytes(jdk8ClassLoader(DEFINECLASS1_DESCRIPTOR));

        // In each method the own local is stored once, after the LDC, and read again; the patch
        // writes neither its slot nor an argument's slot.
        List<String> method = new ArrayList<>();
        for (String instruction : instructions(patched)) {
            if (!instruction.equals("END")) {
                method.add(instruction);
                continue;
            }
            // The own local is the store right after LDC "source"; its slot is read from the
            // output rather than assumed to be 6.
            String ownStore = method.get(method.indexOf("LDC source") + 1);
            // Stored exactly once means the patch never writes a value of its own into that slot.
            assertEquals(1, Collections.frequency(method, ownStore));
            // The matching LOAD must still exist, so the value still reaches its reads.
            assertTrue(method.contains(ownStore.replace("STORE", "LOAD")));
            for (String store : method) {
                if (store.startsWith("STORE ")) {
                    // Slots 0 to 5 hold this and the five arguments, so any store below 6 would
                    // overwrite one of them; "STORE " is six characters long, so substring(6) is
                    // the slot number.
                    assertTrue(store, Integer.parseInt(store.substring(6)) >= 6);
                }
            }
            // END came from visitMaxs, so the next method starts with an empty list.
            method.clear();
        }
    }

    @Test
    public void nonStandardDescriptorLeavesTheBytesUnchanged() {
        // Four native arguments instead of six, so the patch must not match this form.
        byte[] original = jdk8ClassLoader("(Ljava/lang/String;[BII)Ljava/lang/Class;");

        // assertSame: an unmatched class comes back as the very same array, not a copy.
        assertSame(original, ClassLoaderTransformer.instrumentedClassBytes(original));
    }

    /**
     * A java/lang/ClassLoader whose two define methods keep a local of their own in slot 6, past
     * the arguments, and pass it on to defineClass1 and defineClass2.
     */
    private static byte[] jdk8ClassLoader(String defineClass1Descriptor) {
        // true makes the writer compute max stack and locals, so the zeros given to visitMaxs do
        // not matter.
        ClassWriter writer = new ClassWriter(true);
        writer.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "java/lang/ClassLoader", null,
            "java/lang/Object", null);
        defineMethod(writer, "[B", "defineClass1", defineClass1Descriptor);
        defineMethod(writer, "Ljava/nio/ByteBuffer;", "defineClass2", DEFINECLASS2_DESCRIPTOR);
        writer.visitEnd();
        return writer.toByteArray();
    }

    private static void defineMethod(ClassWriter writer, String classData, String nativeName, String nativeDescriptor) {
        // Both methods share the signature defineClass(String, data, int, int, ProtectionDomain)
        // and differ only in the data type, which puts the arguments in slots 1 to 5.
        MethodVisitor mv = writer.visitMethod(Opcodes.ACC_PROTECTED, "defineClass",
            "(Ljava/lang/String;" + classData + "IILjava/security/ProtectionDomain;)Ljava/lang/Class;", null, null);
        mv.visitCode();
        mv.visitLdcInsn("source");
        // Slot 6 is the first one past this and the five arguments; a constant stored here gives
        // each method one local that the patch must leave alone.
        mv.visitVarInsn(Opcodes.ASTORE, 6);
        // Load opcodes by slot: this, name, data, offset, length, domain, then the own local.
        int[] loads = { Opcodes.ALOAD, Opcodes.ALOAD, Opcodes.ALOAD, Opcodes.ILOAD, Opcodes.ILOAD, Opcodes.ALOAD, Opcodes.ALOAD };
        // Loads this plus one value per native argument: slots 0 to 6 for the six-argument
        // descriptor, and 0 to 4 for the four-argument one.
        for (int slot = 0; slot <= Type.getArgumentTypes(nativeDescriptor).length; slot++) {
            mv.visitVarInsn(loads[slot], slot);
        }
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/ClassLoader", nativeName, nativeDescriptor);
        // Reading slot 6 after the call gives ownLocalsStayIntact a LOAD to find; POP discards it
        // and ARETURN returns the native call's Class.
        mv.visitVarInsn(Opcodes.ALOAD, 6);
        mv.visitInsn(Opcodes.POP);
        mv.visitInsn(Opcodes.ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * The calls, variable accesses, LDCs and method ends of a class, in order.
     */
    private static List<String> instructions(byte[] classBytes) {
        final List<String> instructions = new ArrayList<>();
        // EmptyVisitor ignores every event not overridden, so only the four kinds below are
        // recorded.
        new ClassReader(classBytes).accept(new EmptyVisitor() {
            public void visitMethodInsn(int opcode, String owner, String name, String desc) {
                instructions.add("CALL " + owner + "." + name + desc);
            }

            public void visitVarInsn(int opcode, int var) {
                // Load opcodes lie below ISTORE and store opcodes at or above it, so one
                // comparison tells them apart.
                instructions.add((opcode >= Opcodes.ISTORE ? "STORE " : "LOAD ") + var);
            }

            public void visitLdcInsn(Object constant) {
                instructions.add("LDC " + constant);
            }

            // visitMaxs comes once at the end of each method's code, so END splits the list by
            // method.
            public void visitMaxs(int maxStack, int maxLocals) {
                instructions.add("END");
            }
        }, false);
        return instructions;
    }
}
