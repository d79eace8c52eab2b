package br.com.zalleto.instalador.business;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;

import org.apache.commons.io.FileUtils;

/**
 * Ajusta os scripts do JBoss no Linux quando ele e instalado fora do diretorio padrao.
 */
public class InstallJBossLinux {

	/**
	 * Aponta o JBOSS_HOME padrao do script de servico para o novo diretorio.
	 */
	public void updateLinuxServiceScript(File script, String jbossHome) throws IOException {
		replace(script, "(?m)^(\\s*)JBOSS_HOME=.*$", "JBOSS_HOME=" + jbossHome);
	}

	/**
	 * Faz o jboss-cli usar o java informado quando JAVA_HOME nao esta definido.
	 */
	public void updateLinuxCliScript(File script, String java) throws IOException {
		replace(script, "(?m)^(\\s*)JAVA=\"java\"\\s*$", "JAVA=\"" + java + "\"");
	}

	private void replace(File script, String regex, String line) throws IOException {
		String content = FileUtils.readFileToString(script, StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(script, content.replaceAll(regex, "$1" + Matcher.quoteReplacement(line)),
				StandardCharsets.UTF_8);
	}
}
