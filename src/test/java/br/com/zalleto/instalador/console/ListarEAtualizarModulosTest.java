/*
 * Tests the listar-modulos and atualizar-modulo console commands against a catalogue offering
 * module 1, Sipweb 2.0.1, and module 2, Scpi Web 8.1.0. A test sets the installed Sipweb version
 * by deploying a built ear through deploySipweb. It then compares the printed table or progress
 * lines as exact text.
 */
package br.com.zalleto.instalador.console;

import static br.com.zalleto.instalador.Instalador.run;
import static br.com.zalleto.instalador.Instalador.siaIni;
import static br.com.zalleto.instalador.Instalador.sipwebEar;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import br.com.zalleto.instalador.Instalador;
import br.com.zalleto.instalador.util.cli.JBossCli;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ListarEAtualizarModulosTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void startStandIns() throws Exception {
		Instalador.standIns();
	}

	private void deploySipweb(String versao) throws Exception {
		try (JBossCli cli = new JBossCli("127.0.0.1", 9999)) {
			// The ear is built in the temporary folder with the given version, so the commands see
			// that version as installed.
			cli.deploy(sipwebEar(new File(folder.getRoot(), "sipweb-" + versao + ".ear"), versao), "sipweb");
		}
	}

	@Test
	public void listarModulosShowsTheInstalledVersionOfTheDeployedEarOnly() throws Exception {
		deploySipweb("1.9.0");
		String output = run(folder.getRoot(), "listar-modulos");
		// Only Sipweb is deployed, so Scpi Web's installed column stays empty. Columns are padded
		// to fixed widths.
		assertThat(output, containsString("#Id|Nome     |Versao Disponivel |Versao Instalada\n"
				+ "# 1|Sipweb   |2.0.1             |1.9.0\n"
				+ "# 2|Scpi Web |8.1.0             |\n"));
		assertThat(output, containsString(" execute:\n./instalador instalar-modulo id="));
	}

	@Test
	public void listarModulosFallsBackToTheSecondaryCatalogueServer() throws Exception {
		File hosts = folder.newFile("hosts");
		FileUtils.writeStringToFile(hosts, "127.0.0.2 fi1.example\n127.0.0.1 localhost fi2.example www.example\n",
				StandardCharsets.UTF_8);
		String output = run(hosts, folder.getRoot(), "listar-modulos");
		assertThat(output, containsString("# 1|Sipweb   |2.0.1             |\n# 2|Scpi Web |8.1.0             |\n"));
	}

	@Test
	public void listarModulosRejectsAnInvalidIpAndReportsAServerThatDoesNotAnswer() throws Exception {
		// 300 is outside the 0 to 255 range of an IPv4 octet, so the IP is rejected. Port 9998 is
		// expected to have no management server, which gives the no-answer message.
		assertThat(run(folder.getRoot(), "listar-modulos", "jboss-ip=300.1.1.1"), containsString("Parâmetro ou Opção Inválida"));
		assertThat(run(folder.getRoot(), "listar-modulos", "jboss-port=9998"),
				containsString("O Servidor Não Respondeu. Verifique o Estado do JBoss, o IP, a Porta e o Firewall."));
	}

	@Test
	public void atualizarModuloDeploysTheNewerVersionAndSkipsModulesNotInstalled() throws Exception {
		deploySipweb("1.9.0");
		// 1.9.0 is below the available 2.0.1, so Sipweb is updated and the old deployment removed.
		// Scpi Web was never deployed and is skipped.
		String output = run(folder.getRoot(), "atualizar-modulo", siaIni(folder.getRoot()));
		assertThat(output, containsString("Verificando atualização do Sipweb\nAtualizando módulo\n"));
		assertThat(output, containsString("Sipweb Instalado com Sucesso\nVerificando atualização do Scpi Web\nMódulo não instalado\n"));
		try (JBossCli cli = new JBossCli("127.0.0.1", 9999)) {
			assertTrue(cli.checkIfDeploymentExists("sipweb-2.0.1.ear"));
			assertFalse(cli.checkIfDeploymentExists("sipweb-1.9.0.ear"));
		}
		assertEquals("2.0.1\n", IOUtils.toString(new URL("http://127.0.0.1:8080/sipweb/versao"), StandardCharsets.UTF_8));
	}

	@Test
	public void atualizarModuloChecksEachIdGiven() throws Exception {
		// With 2.0.1 already deployed, id 1 needs no update. Ids are handled in the order given,
		// with the invalid and unknown ones reported first.
		deploySipweb("2.0.1");
		String output = run(folder.getRoot(), "atualizar-modulo", "id=abc,99,1,2");
		assertThat(output, containsString("Módulo Inválido id=abc, informe um número.\n"
				+ "Módulo não encontrado id=99\n"
				+ "Verificando atualização do Sipweb\nNão é necessário atualizar o módulo\n"
				+ "Verificando atualização do Scpi Web\nMódulo não instalado\n"));
	}
}
