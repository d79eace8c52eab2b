package br.com.zalleto.instalador.business;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 * Ajusta um descritor do pacote para o virtual host, gravando-o no mesmo arquivo.
 */
public interface ConfiguraVirtualHostXmlIntf {

	void configuraXml(File xml) throws IOException, ParserConfigurationException, SAXException, TransformerException;
}
