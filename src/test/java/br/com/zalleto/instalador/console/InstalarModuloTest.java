package br.com.zalleto.instalador.console;

import static br.com.zalleto.instalador.Instalador.run;
import static br.com.zalleto.instalador.Instalador.siaIni;
import static br.com.zalleto.instalador.Instalador.sipwebEar;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import br.com.zalleto.instalador.Instalador;
import br.com.zalleto.instalador.util.cli.JBossCli;
import br.com.zalleto.instalador.vo.DatasourceVO;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.JBossStandIn;

public class InstalarModuloTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private JBossStandIn jboss;
	private File dir;

	@Before
	public void startStandIns() throws Exception {
		// Kept so a test can fetch the archive bytes the installer uploaded, through content().
		jboss = Instalador.standIns();
		dir = folder.getRoot();
	}

	private static String versao(String contexto) throws Exception {
		// Trimmed because the page holds the version followed by a newline, so a served "2.0.1\n"
		// compares equal to "2.0.1".
		return IOUtils.toString(new URL("http://127.0.0.1:8080" + contexto + "/versao"), StandardCharsets.UTF_8).trim();
	}

	@Test
	public void httpModuleIsDownloadedItsDatasourceCreatedAndDeployed() throws Exception {
		// id=1 is the module fetched over HTTP, and the "] 100%" text shows the download ran to
		// its end.
		String output = run(dir, "instalar-modulo", "id=1", siaIni(dir));
		assertThat(output, containsString("] 100%"));
		assertThat(output, containsString("Criando Datasource SipwebDS\nDatasource criado com sucesso\nDatasource habilitado com sucesso\n"));
		assertThat(output, containsString("Sipweb Instalado com Sucesso"));
		assertTrue(new File(dir, "sipweb-2.0.1.ear").isFile());
		try (JBossCli cli = new JBossCli("127.0.0.1", 9999)) {
			DatasourceVO datasource = cli.getDatasource("SipwebDS");
			assertEquals("jdbc:firebirdsql:dbhost/3050:c:/dados/sia.fdb?lc_ctype=WIN1252", datasource.getConnectionUrl());
			assertEquals("java:/jdbc/SipwebDS", datasource.getJndiName());
			assertTrue(datasource.isEnabled());
			assertTrue(cli.checkIfDeploymentExists("sipweb-2.0.1.ear"));
		}
		assertEquals("2.0.1", versao("/sipweb"));
	}

	@Test
	public void ftpModuleIsDownloadedWithTheCatalogueCredentialsAndBadIdsAreSkipped() throws Exception {
		// Ids are taken as a comma list in order. abc is not a number and 99 is not in the
		// catalogue, so both are reported and skipped while 2 still installs.
		String output = run(dir, "instalar-modulo", "id=abc,99,2", siaIni(dir));
		assertThat(output, containsString("Módulo Inválido id=abc, informe um número.\nMódulo não encontrado id=99\n"));
		assertThat(output, containsString("Scpi Web Instalado com Sucesso"));
		try (JBossCli cli = new JBossCli("127.0.0.1", 9999)) {
			assertTrue(cli.checkIfDatasourceExists("ScpiDS"));
			assertFalse(cli.checkIfDatasourceExists("SipwebDS"));
		}
		assertEquals("8.1.0", versao("/scpi"));
	}

	@Test
	public void ftpModuleInTheServerRootIsDownloaded() throws Exception {
		File catalogue = new File(Instalador.SERVED, "central/rest/modulos");
		String original = Instalador.read(catalogue);
		// The catalogue file is rewritten so module 2's address drops the modulos folder, and a
		// copy of the war is put where that new address points.
		FileUtils.copyFile(new File(Instalador.SERVED, "modulos/scpi.war"), new File(Instalador.SERVED, "scpi.war"));
		try {
			FileUtils.writeStringToFile(catalogue, original.replace("2121/modulos/scpi.war", "2121/scpi.war"), StandardCharsets.UTF_8);
			assertThat(run(dir, "instalar-modulo", "id=2", siaIni(dir)), containsString("Scpi Web Instalado com Sucesso"));
		} finally {
			// Restored in finally so a failing run cannot leave later tests with the edited
			// catalogue.
			FileUtils.writeStringToFile(catalogue, original, StandardCharsets.UTF_8);
		}
		assertEquals("8.1.0", versao("/scpi"));
	}

	@Test
	public void ftpDownloadGoesThroughTheProxyGiven() throws Exception {
		int closedPort;
		// Binding port 0 gets a free port from the system. Closing the socket at once leaves
		// nothing listening there, so using that port as proxy must be refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String output = run(dir, "instalar-modulo", "id=2", siaIni(dir), "proxy-ip=127.0.0.1", "proxy-port=" + closedPort,
				"proxy-usr=usuario", "proxy-pwd=senha");
		// A refused connection and no success line show that the download went through the given
		// proxy.
		assertThat(output, containsString("Connection refused"));
		assertThat(output, not(containsString("Instalado com Sucesso")));
	}

	@Test
	public void downloadedFileWithNoDashReplacesTheDeploymentOfTheSameBaseName() throws Exception {
		try (JBossCli cli = new JBossCli("127.0.0.1", 9999)) {
			cli.deploy(sipwebEar(new File(dir, "sipweb-1.9.0.ear"), "1.9.0"), "sipweb");
		}
		File ear = sipwebEar(folder.newFile("sipweb.ear"), "2.0.2");
		// download= points at a local file, so nothing is fetched and "Baixando" is never printed.
		// Because sipweb.ear has no dash, its base name sipweb matches the 1.9.0 deployment, which
		// must be replaced.
		String output = run(dir, "instalar-modulo", "id=1", "download=" + ear.getAbsolutePath(), siaIni(dir));
		assertThat(output, not(containsString("Baixando")));
		assertThat(output, containsString("Sipweb Instalado com Sucesso"));
		try (JBossCli cli = new JBossCli("127.0.0.1", 9999)) {
			assertTrue(cli.checkIfDeploymentExists("sipweb.ear"));
			assertFalse(cli.checkIfDeploymentExists("sipweb-1.9.0.ear"));
		}
		assertEquals("2.0.2", versao("/sipweb"));
	}

	@Test
	public void virtualHostRewritesTheDescriptorsBeforeTheDeploy() throws Exception {
		File jdk = new File(folder.newFolder("o jdk"), "jdk");
		// jdk-dir is a symbolic link to the running JVM's home inside a folder whose name has a
		// space, so the run only succeeds if the installer copes with both.
		Files.createSymbolicLink(jdk.toPath(), new File(System.getProperty("java.home")).toPath());
		String output = run(dir, "instalar-modulo", "id=1", "virtual-host=sipweb.local", "jdk-dir=" + jdk, siaIni(dir));
		assertThat(output, containsString("Configurando Virtual Host"));
		assertThat(output, containsString("Sipweb Instalado com Sucesso"));
		try (JBossCli cli = new JBossCli("127.0.0.1", 9999)) {
			assertEquals(Collections.singletonList("/"), cli.getContextsNames("sipweb-2.0.1.ear"));
		}
		// The war inside the uploaded ear must carry the virtual host in its jboss-web.xml, while
		// its versao entry stays unchanged.
		byte[] war = JBossStandIn.entry(jboss.content("sipweb-2.0.1.ear"), "sipweb.war");
		assertThat(new String(JBossStandIn.entry(war, "WEB-INF/jboss-web.xml"), StandardCharsets.UTF_8),
				containsString("<virtual-host>sipweb.local</virtual-host>"));
		assertEquals("2.0.1\n", new String(JBossStandIn.entry(war, "versao"), StandardCharsets.UTF_8));
	}
}
