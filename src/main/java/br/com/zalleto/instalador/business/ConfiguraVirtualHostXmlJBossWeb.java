/*
 * Holds one host name and writes it as the text of the first virtual-host element of each
 * descriptor it is given; when there is none, it first creates that element as the last child of
 * the root.
 */
package br.com.zalleto.instalador.business;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * No jboss-web.xml do war, define o virtual-host, incluindo o elemento quando nao existe.
 */
public class ConfiguraVirtualHostXmlJBossWeb extends ConfiguraVirtualHostXml {

	private final String virtualHost;

	public ConfiguraVirtualHostXmlJBossWeb(String virtualHost) {
		this.virtualHost = virtualHost;
	}

	@Override
	protected void configura(Document document) {
		NodeList virtualHosts = document.getElementsByTagName("virtual-host");
		// Only the first match is changed, so any further virtual-host elements keep their old
		// text.
		Node node = virtualHosts.getLength() > 0 ? virtualHosts.item(0)
				: document.getDocumentElement().appendChild(document.createElement("virtual-host"));
		node.setTextContent(virtualHost);
	}
}
