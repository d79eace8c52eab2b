package br.com.zalleto.instalador;

import br.com.zalleto.instalador.console.ConsoleApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import stubs.JBossStandIn;
import stubs.StandIns;

/**
 * Runs the installer as its users do, each command in a JVM of its own (ConsoleApp keeps its
 * arguments in static fields), against the stand-ins started in this JVM.
 */
public final class Instalador {

	public static final File SERVED = new File("target/stubs-www");

	private Instalador() {
	}

	/** Starts the stand-ins once and gives back the JBoss one, with no datasources or deployments. */
	public static JBossStandIn standIns() throws Exception {
		JBossStandIn jboss = StandIns.start(new File("stubs/www"), SERVED);
		jboss.reset();
		return jboss;
	}

	/** Runs the installer in the folder and returns what it printed. */
	public static String run(File dir, String... args) throws IOException, InterruptedException {
		return run(new File("stubs/hosts"), dir, args);
	}

	/** Runs the installer in the folder with the host names of the given hosts file. */
	public static String run(File hosts, File dir, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djdk.net.hosts.file=" + hosts.getAbsolutePath(),
				"-cp", System.getProperty("java.class.path"), ConsoleApp.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		if (!process.waitFor(2, TimeUnit.MINUTES)) {
			process.destroyForcibly();
		}
		return output;
	}

	/** A zip of the given names and contents (text or the bytes of a nested archive). */
	public static byte[] zip(Object... namesAndContents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
				Object content = namesAndContents[i + 1];
				zip.write(content instanceof byte[] ? (byte[]) content
						: ((String) content).getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	public static String read(File file) throws IOException {
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	/** Writes a sia.ini in the folder and returns the argument that names it. */
	public static String siaIni(File dir) throws IOException {
		File ini = new File(dir, "sia.ini");
		FileUtils.writeStringToFile(ini, "[SIA]\r\nSERVIDOR=dbhost\r\nPORTACON=3050\r\nCaminho_Base_Dados=c:\\dados\\sia.fdb\r\n",
				StandardCharsets.UTF_8);
		return "sia-ini=" + ini.getAbsolutePath();
	}

	/** The Sipweb ear of the stand-in catalogue, with its war's version changed. */
	public static File sipwebEar(File file, String versao) throws IOException {
		String application = FileUtils.readFileToString(
				new File("stubs/www/modulos/sipweb.ear/META-INF/application.xml"), StandardCharsets.UTF_8);
		String jbossWeb = FileUtils.readFileToString(
				new File("stubs/www/modulos/sipweb.ear/sipweb.war/WEB-INF/jboss-web.xml"), StandardCharsets.UTF_8);
		FileUtils.writeByteArrayToFile(file, zip("META-INF/application.xml", application,
				"sipweb.war", zip("versao", versao, "WEB-INF/jboss-web.xml", jbossWeb)));
		return file;
	}
}
