/*
 * Runs the instalar-jboss command in a separate process against a temporary folder and checks the
 * installed tree, the rewritten scripts and the printed guidance. The cases cover a normal
 * install, domain mode, the help variant and an unknown mode.
 */
package br.com.zalleto.instalador.console;

import static br.com.zalleto.instalador.Instalador.read;
import static br.com.zalleto.instalador.Instalador.run;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import br.com.zalleto.instalador.Instalador;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstalarJBossTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startStandIns() throws Exception {
		Instalador.standIns();
	}

	@Test
	public void installsJBossAndTheJdkAndPointsTheScriptsAtTheNewFolder() throws Exception {
		File jbossDir = folder.newFolder("jboss");
		String output = run(folder.getRoot(), "instalar-jboss", "jboss-dir=" + jbossDir.getAbsolutePath());
		File home = new File(jbossDir, "jboss-as-7.1.1.Final");
		// The JDK is expected inside the new JBoss home, and the cli script is then pointed at it.
		assertTrue(new File(home, "jdk/bin/java").isFile());
		// The service script's default JBOSS_HOME and the cli script's fallback JAVA must both
		// name the new folder; the leading spaces come from the indentation that the rewrite
		// keeps.
		assertThat(read(new File(home, "bin/init.d/jboss-as-standalone.sh")), containsString("\n  JBOSS_HOME=" + home.getPath() + "\n"));
		assertThat(read(new File(home, "bin/jboss-cli.sh")), containsString("\n        JAVA=\"" + home.getPath() + "/jdk/bin/java\"\n"));
		assertThat(output, containsString("Instalacao Concluida"));
		assertThat(output, containsString("<<< PRÓXIMOS PASSOS >>>"));
		// The next steps must include making the bundled JDK executable at its new path.
		assertThat(output, containsString("#chmod -R +x " + home.getPath() + "/jdk"));
	}

	@Test
	public void domainModeSwapsTheServiceScripts() throws Exception {
		File jbossDir = folder.newFolder("jboss");
		// In domain mode, the default service scripts must run domain, the standalone ones survive
		// under -standalone names, and the -domain copies must be gone.
		run(folder.getRoot(), "instalar-jboss", "jboss-dir=" + jbossDir.getAbsolutePath(), "mode=domain");
		File bin = new File(jbossDir, "jboss-as-7.1.1.Final/bin");
		assertThat(read(new File(bin, "service.bat")), containsString("domain"));
		assertThat(read(new File(bin, "service-standalone.bat")), containsString("standalone"));
		assertThat(read(new File(bin, "init.d/jboss-as")), containsString("domain"));
		assertThat(read(new File(bin, "init.d/jboss-as-standalone")), containsString("standalone"));
		assertThat(read(new File(bin, "init.d/jboss-as.sh")), containsString("domain"));
		assertFalse(new File(bin, "service-domain.bat").exists());
		assertFalse(new File(bin, "init.d/jboss-as-domain").exists());
	}

	@Test
	public void helpPrintsTheNextStepsOnly() throws Exception {
		// help together with jboss-dir only prints the commands for that path, with no download
		// message and no jboss.zip left in the folder.
		String output = run(folder.getRoot(), "instalar-jboss", "help", "jboss-dir=/opt/servidor");
		assertThat(output, containsString("#chown -fR jboss:jboss /opt/servidor/jboss-as-7.1.1.Final/"));
		assertThat(output, not(containsString("Baixando")));
		assertFalse(new File(folder.getRoot(), "jboss.zip").exists());
	}

	@Test
	public void anUnknownModeInstallsNothing() throws Exception {
		// An unrecognized mode value must be rejected before anything is downloaded or written.
		String output = run(folder.getRoot(), "instalar-jboss", "mode=cluster");
		assertThat(output, containsString("Parâmetro ou Opção Inválida"));
		assertEquals(1, folder.getRoot().list().length); // only the log
	}
}
