package com.oblano.tracy.aspects;

import com.oblano.tracy.common.TracyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each class to a .class file under the directory, at its package path. A failed write is
 * logged and does not stop the weaving.
 */
public class FileClassDumper
implements IClassDumper
{
    public FileClassDumper(File directory)
    {
        m_directory = directory;
    }

    public void dumpClass(byte[] bytes, String internalClassName)
    {
        // Dots become slashes, so a dotted or internal name gives the same path, e.g. a.b.C and
        // a/b/C both give a/b/C.class.
        File classFile = new File(m_directory, internalClassName.replace('.', '/') + ".class");
        try {
            // The result of mkdirs is not checked. A directory that is still missing surfaces as
            // an IOException from the stream, which is logged below.
            classFile.getParentFile().mkdirs();
            OutputStream output = new FileOutputStream(classFile);
            try {
                output.write(bytes);
            }
            finally {
                output.close();
            }
            TracyLog.debug("Dumped " + internalClassName + " to " + classFile);
        }
        catch (IOException exception) {
            TracyLog.error("Error dumping class " + internalClassName + " to " + classFile, exception);
        }
    }


    private final File m_directory;
}
