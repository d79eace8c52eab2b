/*
 * Drives the console application as a separate process through Instalador.run in a temporary
 * folder. It checks what the application prints and logs: the help text, the examples, its own
 * version, the log file location and the new-version banner. The helper services are started once
 * for the class before any test runs.
 */
package br.com.zalleto.instalador.console;

import static br.com.zalleto.instalador.Instalador.read;
import static br.com.zalleto.instalador.Instalador.run;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;

import br.com.zalleto.instalador.Instalador;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConsoleAppTest {

	private static final String BANNER = "Nova Versão do Instalador Disponível";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startStandIns() throws Exception {
		Instalador.standIns();
	}

	@Test
	public void helpIsPrintedWithNoArgumentAndForEachWayOfAskingIt() throws Exception {
		// No arguments, help, --help and /? must all print the same instructions, including the
		// default values of jboss-dir and sia-ini.
		for (String[] args : new String[][] { {}, { "help" }, { "--help" }, { "/?" } }) {
			String output = run(folder.getRoot(), args);
			assertThat(output, containsString("<<INSTRUCOES>>"));
			assertThat(output, containsString("    jboss-dir (padrao=/usr/share)"));
			assertThat(output, containsString("    sia-ini (padrao=/home/exemplo/sia7/sia.ini)"));
		}
	}

	@Test
	public void exPrintsTheExamplesOnly() throws Exception {
		String output = run(folder.getRoot(), "ex");
		assertThat(output, containsString("Exemplo 6 (instalar um modulo com virtual-host com download ja realizado):"));
		assertThat(output, not(containsString("<<INSTRUCOES>>")));
	}

	@Test
	public void versaoIsPrintedAndLoggedToTheDefaultFile() throws Exception {
		assertThat(run(folder.getRoot(), "versao"), containsString("Versao deste instalador: 1.5.5"));
		// Without an arquivo-log argument, the log goes to Instalador.log.txt in the working
		// folder.
		assertThat(read(new File(folder.getRoot(), "Instalador.log.txt")), containsString("INFO : Versao deste instalador: 1.5.5"));
	}

	@Test
	public void arquivoLogNamesTheLogFile() throws Exception {
		File log = new File(folder.getRoot(), "outro.log");
		run(folder.getRoot(), "versao", "arquivo-log=" + log.getAbsolutePath());
		assertThat(read(log), containsString("Versao deste instalador: 1.5.5"));
	}

	@Test
	public void bannerShowsOnlyWhenThePublishedVersionIsHigher() throws Exception {
		// The banner checks depend on this served file, which the test edits in place.
		File versao = new File(Instalador.SERVED, "instalador/versao.txt");
		try {
			// 1.5.10 is higher than 1.5.5 only under part-by-part numeric comparison, since as
			// text it would sort lower.
			FileUtils.writeStringToFile(versao, "1.5.10\n", StandardCharsets.UTF_8);
			String output = run(folder.getRoot(), "help");
			assertThat(output, containsString(BANNER));
			assertThat(output, containsString("| Versao Disponivel: 1.5.10"));
			// An equal version must not show the banner.
			FileUtils.writeStringToFile(versao, "1.5.5\n", StandardCharsets.UTF_8);
			assertThat(run(folder.getRoot(), "help"), not(containsString(BANNER)));
		} finally {
			// Restores the served file from stubs/www even when an assertion fails, so later tests
			// see the original version.
			FileUtils.copyFile(new File("stubs/www/instalador/versao.txt"), versao);
		}
	}
}
