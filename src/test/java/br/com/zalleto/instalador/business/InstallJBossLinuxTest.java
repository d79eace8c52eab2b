/*
 * Runs the two rewriters of InstallJBossLinux on sample shell text in temporary files and compares
 * the whole result with the expected script.
 */
package br.com.zalleto.instalador.business;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallJBossLinuxTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * service picks the JBOSS_HOME rewrite when true and the JAVA rewrite when false; value is the
	 * new path.
	 */
	private String rewrite(String script, boolean service, String value) throws Exception {
		File file = folder.newFile();
		FileUtils.writeStringToFile(file, script, StandardCharsets.UTF_8);
		if (service) {
			new InstallJBossLinux().updateLinuxServiceScript(file, value);
		} else {
			new InstallJBossLinux().updateLinuxCliScript(file, value);
		}
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	@Test
	public void serviceScriptGetsTheNewJBossHomeAsItsDefault() throws Exception {
		// The value contains $1 and a backslash to prove they are written literally, and the two
		// leading spaces survive through the captured indentation.
		assertEquals("if [ -z \"$JBOSS_HOME\" ]; then\n  JBOSS_HOME=/opt/j $1\\x\nfi\nexport JBOSS_HOME\n",
				rewrite("if [ -z \"$JBOSS_HOME\" ]; then\n  JBOSS_HOME=/usr/share/jboss-as\nfi\nexport JBOSS_HOME\n", true, "/opt/j $1\\x"));
	}

	@Test
	public void cliScriptFallsBackToTheGivenJavaOnly() throws Exception {
		// Only the line that is exactly JAVA="java" matches, so the line in the JAVA_HOME branch
		// must stay unchanged.
		String script = "    if [ \"x$JAVA_HOME\" != \"x\" ]; then\n        JAVA=\"$JAVA_HOME/bin/java\"\n    else\n        JAVA=\"java\"\n    fi\n";
		assertEquals(script.replace("JAVA=\"java\"", "JAVA=\"/opt/j/jdk/bin/java\""), rewrite(script, false, "/opt/j/jdk/bin/java"));
	}
}
