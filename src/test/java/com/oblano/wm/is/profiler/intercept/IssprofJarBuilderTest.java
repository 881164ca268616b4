/*
 * Checks that IssprofJarBuilder picks its helper class from application.version in the file named
 * by wm.server.init: 6.0.1 selects the 6.0 helper and leaves helperClass null, while 6.1 selects
 * the default helper. The builder's static fields are read after each run of main.
 */
package com.oblano.wm.is.profiler.intercept;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IssprofJarBuilderTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void helperIsChosenByServerVersion() throws Exception {
		File xServerInit = m_folder.newFile("server.cnf");
		System.setProperty("wm.server.init", xServerInit.getPath());
		try {
			Files.write(xServerInit.toPath(), "application.version=6.0.1\n".getBytes());
			IssprofJarBuilder.main(new String[] { new File(m_folder.getRoot(), "is60.jar").getPath() });
			assertSame(IssprofClassLoaderTransformationHelper601.class, IssprofJarBuilder.helper601Class);
			assertNull(IssprofJarBuilder.helperClass);

			Files.write(xServerInit.toPath(), "application.version=6.1\n".getBytes());
			IssprofJarBuilder.main(new String[] { new File(m_folder.getRoot(), "is61.jar").getPath() });
			assertSame(IssprofClassLoaderTransformationHelper.class, IssprofJarBuilder.helperClass);
		}
		finally {
			System.clearProperty("wm.server.init");
		}
	}
}
