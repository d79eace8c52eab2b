/*
 * Runs every descriptor change as one read, alter, write cycle: configuraXml parses the file into
 * a DOM, hands that Document to the subclass hook configura, and then serializes the same Document
 * over the file. A parse failure therefore leaves the file untouched, while a successful run
 * replaces its whole content.
 */
package br.com.zalleto.instalador.business;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Le o descritor, deixa a subclasse altera-lo e o grava de volta no mesmo arquivo.
 */
abstract class ConfiguraVirtualHostXml implements ConfiguraVirtualHostXmlIntf {

	/**
	 * Must change the given Document in place, because that same instance is what gets written
	 * back.
	 */
	protected abstract void configura(Document document);

	@Override
	public void configuraXml(File xml) throws IOException, ParserConfigurationException, SAXException, TransformerException {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
		configura(document);
		// Uses a default Transformer, so output settings such as the XML declaration come from its
		// defaults and not from the original file.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
	}
}
