package br.com.zalleto.instalador.business;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * No application.xml do ear, o context-root de cada modulo web passa a ser "/", para que o modulo
 * responda na raiz do seu virtual host.
 */
public class ConfiguraVirtualHostXmlApplication extends ConfiguraVirtualHostXml {

	@Override
	protected void configura(Document document) {
		NodeList contextRoots = document.getElementsByTagName("context-root");
		for (int i = 0; i < contextRoots.getLength(); i++) {
			contextRoots.item(i).setTextContent("/");
		}
	}
}
