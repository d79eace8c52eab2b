/*
 * Checks both descriptor rewriters end to end on real files. Each case writes a small XML into a
 * temporary file, runs configuraXml and inspects the rewritten text.
 */
package br.com.zalleto.instalador.business;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfiguraVirtualHostXmlTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Round trips through disk because configuraXml only takes a File; a new file for each call
	 * keeps the cases apart.
	 */
	private String configura(ConfiguraVirtualHostXmlIntf configurador, String xml) throws Exception {
		File file = folder.newFile();
		FileUtils.writeStringToFile(file, xml, StandardCharsets.UTF_8);
		configurador.configuraXml(file);
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	@Test
	public void everyWebModuleOfTheApplicationAnswersAtTheRoot() throws Exception {
		// Context roots written as /a and as c must both become /, while the ejb module, which has
		// no context-root, is left alone.
		String xml = configura(new ConfiguraVirtualHostXmlApplication(), "<application>"
				+ "<module><web><web-uri>a.war</web-uri><context-root>/a</context-root></web></module>"
				+ "<module><ejb>b.jar</ejb></module>"
				+ "<module><web><web-uri>c.war</web-uri><context-root>c</context-root></web></module></application>");
		// Matching web-uri and context-root together relies on the serializer adding no whitespace
		// between elements.
		assertThat(xml, containsString("<web-uri>a.war</web-uri><context-root>/</context-root>"));
		assertThat(xml, containsString("<web-uri>c.war</web-uri><context-root>/</context-root>"));
		assertThat(xml, containsString("<ejb>b.jar</ejb>"));
	}

	@Test
	public void theVirtualHostIsAddedWhenMissingAndReplacedWhenPresent() throws Exception {
		// With no virtual-host present, the new element lands after the existing children, just
		// before the root closes.
		assertThat(configura(new ConfiguraVirtualHostXmlJBossWeb("novo"), "<jboss-web><context-root>/a</context-root></jboss-web>"),
				containsString("<context-root>/a</context-root><virtual-host>novo</virtual-host></jboss-web>"));
		String xml = configura(new ConfiguraVirtualHostXmlJBossWeb("novo"), "<jboss-web><virtual-host>velho</virtual-host></jboss-web>");
		assertThat(xml, containsString("<jboss-web><virtual-host>novo</virtual-host></jboss-web>"));
		// Confirms the old text is replaced and not kept in a second element.
		assertThat(xml, not(containsString("velho")));
	}
}
