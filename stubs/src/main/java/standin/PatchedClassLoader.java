// Stand-in for the part of the IS's patched java.lang.ClassLoader that calls the helper, not the real class: see the README.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.ProtectionDomain;

/**
 * Defines the IS classes (com.wm.*) itself from its parent's resources, and hands each class's
 * bytes first to the helper's beforeDefineClassCall, as the patched ClassLoader of a JDK up to 8
 * does in its defineClass calls; it defines what the helper gives back. Other classes come from
 * the parent.
 */
public class PatchedClassLoader extends ClassLoader {
    private static final String IS_PACKAGE_PREFIX = "com.wm.";
    private static final int SPARE_BYTES = 16;

    private final Method m_beforeDefineClassCall;
    private final boolean m_isByteBuffer;

    /**
     * @param helperClassName the helper, loaded through the parent
     * @param byteBuffer true for the ByteBuffer form of the call, false for the byte[] form
     */
    public PatchedClassLoader(ClassLoader parent, String helperClassName, boolean byteBuffer)
            throws ClassNotFoundException, NoSuchMethodException {
        super(parent);
        Class<?> classDataType = byteBuffer ? ByteBuffer.class : byte[].class;
        m_beforeDefineClassCall = Class.forName(helperClassName, true, parent).getMethod("beforeDefineClassCall",
                ClassLoader.class, String.class, classDataType, int.class, int.class, ProtectionDomain.class);
        m_isByteBuffer = byteBuffer;
    }

    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.startsWith(IS_PACKAGE_PREFIX)) {
            return super.loadClass(name, resolve);
        }
        Class<?> loaded = findLoadedClass(name);
        if (loaded == null) {
            loaded = defineIsClass(name);
        }
        if (resolve) {
            resolveClass(loaded);
        }
        return loaded;
    }

    private Class<?> defineIsClass(String name) throws ClassNotFoundException {
        byte[] classBytes = readClassBytes(name);
        try {
            if (m_isByteBuffer) {
                // The class lies between spare bytes, as in a buffer that holds more than the class.
                ByteBuffer classData = ByteBuffer.allocateDirect(SPARE_BYTES + classBytes.length + SPARE_BYTES);
                classData.position(SPARE_BYTES);
                classData.put(classBytes);
                classData.flip().position(SPARE_BYTES);
                ByteBuffer result = (ByteBuffer) m_beforeDefineClassCall.invoke(null,
                        this, name, classData, classData.position(), classData.remaining(), null);
                // The patched call reads the result from offset 0 for remaining() bytes.
                byte[] definedBytes = new byte[result.remaining()];
                ByteBuffer wholeResult = result.duplicate();
                wholeResult.clear();
                wholeResult.get(definedBytes);
                return defineClass(name, definedBytes, 0, definedBytes.length);
            }
            byte[] result = (byte[]) m_beforeDefineClassCall.invoke(null,
                    this, name, classBytes, 0, classBytes.length, null);
            return defineClass(name, result, 0, result.length);
        } catch (IllegalAccessException e) {
            throw new ClassNotFoundException(name, e);
        } catch (InvocationTargetException e) {
            throw new ClassNotFoundException(name, e.getCause());
        }
    }

    private byte[] readClassBytes(String name) throws ClassNotFoundException {
        InputStream input = getParent().getResourceAsStream(name.replace('.', '/') + ".class");
        if (input == null) {
            throw new ClassNotFoundException(name);
        }
        try {
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count = input.read(buffer); count > 0; count = input.read(buffer)) {
                    output.write(buffer, 0, count);
                }
                return output.toByteArray();
            } finally {
                input.close();
            }
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
