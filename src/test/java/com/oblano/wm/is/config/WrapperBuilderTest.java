/*
 * Runs WrapperBuilder.main on a wrapper configuration that includes a second file, then reads back
 * the file it writes. The server version comes from the file named by wm.server.init. The tests
 * show the verifier option is added above 9.6, left out from 8.2 to 9.6, and that below 8.2 no
 * file is written. New entries take the next index past the highest one used, the included file
 * counted.
 */
package com.oblano.wm.is.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WrapperBuilderTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private File m_serverInit;
	private File m_config;
	private File m_target;

	@Before
	public void writeConfiguration() throws IOException {
		m_serverInit = m_folder.newFile("server.cnf");
		System.setProperty("wm.server.init", m_serverInit.getPath());
		File xIncluded = m_folder.newFile("included.conf");
		// The included file holds additional.5 and library.path.3, the highest indexes, so new
		// entries are expected at 6 and 4.
		write(xIncluded, "wrapper.java.additional.5=-Dz\nwrapper.java.additional.5.stripquotes=TRUE\nwrapper.java.library.path.3=lib3\n");
		m_config = m_folder.newFile("wrapper.conf");
		write(m_config, "wrapper.java.additional.1=-Xmx1g\nwrapper.java.library.path.1=lib\n#include " + xIncluded.getPath() + "\n");
		m_target = new File(m_folder.getRoot(), "custom.conf");
	}

	@After
	public void clearServerInit() {
		// Cleared so the path does not leak into later tests in the same JVM.
		System.clearProperty("wm.server.init");
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes());
	}

	private String build(String serverVersion) throws IOException {
		write(m_serverInit, "application.version=" + serverVersion + "\n");
		// Arguments: library path, JVM argument, source configuration, target file.
		WrapperBuilder.main(new String[] { "/opt/lib", "-Xbootclasspath/a:/opt/x.jar", m_config.getPath(), m_target.getPath() });
		// Line separators are normalised so the expected strings can use \n on any platform.
		return new String(Files.readAllBytes(m_target.toPath())).replace(System.getProperty("line.separator"), "\n");
	}

	@Test
	public void above9_6TheVerifierOptionFollows() throws IOException {
		// Each added argument gets its own stripquotes=TRUE line, and -noverify takes the next
		// index, 7.
		assertEquals("#encoding=UTF-8\n"
				+ "wrapper.java.library.path.4=/opt/lib\n"
				+ "wrapper.java.additional.6=-Xbootclasspath/a:/opt/x.jar\n"
				+ "wrapper.java.additional.6.stripquotes=TRUE\n"
				+ "wrapper.java.additional.7=-noverify\n"
				+ "wrapper.java.additional.7.stripquotes=TRUE\n", build("10.5"));
	}

	@Test
	public void from8_2To9_6OnlyPathAndArgument() throws IOException {
		assertEquals("#encoding=UTF-8\n"
				+ "wrapper.java.library.path.4=/opt/lib\n"
				+ "wrapper.java.additional.6=-Xbootclasspath/a:/opt/x.jar\n"
				+ "wrapper.java.additional.6.stripquotes=TRUE\n", build("9.6"));
	}

	@Test
	public void below8_2NothingIsWritten() throws IOException {
		// Calls main directly rather than build(), because build() reads the target, which must
		// not exist here.
		write(m_serverInit, "application.version=8.1.9\n");
		WrapperBuilder.main(new String[] { "/opt/lib", "-Xbootclasspath/a:/opt/x.jar", m_config.getPath(), m_target.getPath() });
		assertFalse(m_target.exists());
	}
}
