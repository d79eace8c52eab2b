/*
 * Rewrites XML descriptors inside a packaged application archive and inside every WAR it contains.
 * configuraModulo first edits the outer archive in place. It then extracts each WAR entry to the
 * working directory, edits that copy the same way, and writes it back into the outer archive with
 * the JDK's jar tool. scanZip opens each archive twice, as a zip FileSystem for writing and as a
 * ZipFile for listing entries. configura round-trips each matching entry through a temporary file
 * handed to a configurator.
 */
package br.com.zalleto.instalador.business;

import br.com.zalleto.instalador.model.Params;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public class ConfiguraVirtualHost {
    public void configuraModulo(File arquivo, Params params) throws IOException, ParserConfigurationException, SAXException, TransformerException{
        // The outer scan runs first, and its zip FileSystem is closed on return, which writes the
        // edits to disk. extractWars therefore reads the already updated archive.
        scanZip(arquivo, params.getVirtualHost());
        
        List<String> war = extractWars(arquivo);
        for (String w : war) {
            File file = new File(w);
            
            scanZip(file, params.getVirtualHost());
            
            // Builds "<jdkDir>/bin/", so the jar tool comes from the configured JDK rather than
            // from the PATH.
            String jdkBinDir = params.getJdkDir().concat(File.separator).concat("bin").concat(File.separator);
            
            // "uf" updates the archive in place, adding or replacing the entry with this name.
            // file.getName() is only the base name, and jar resolves it against the working
            // directory, where extractWars wrote a top-level entry such as "app.war".
            Process exec = Runtime.getRuntime().exec(new String[] {jdkBinDir.concat("jar"), "uf", arquivo.getAbsolutePath(), file.getName()});
            // Reading stderr blocks until the process closes that stream. Any non-blank output
            // counts as failure and aborts the remaining WARs.
            String erro = IOUtils.toString(exec.getErrorStream());
            if (StringUtils.isNotBlank(erro)) {
                throw new IOException("Ocorreu um erro ao atualizar o pacote ear\n".concat(erro));
            } else {
                exec.destroy();
            }
            // If deletion fails, the extracted copy is removed when the JVM exits instead.
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }
    
    private void scanZip(File file, String virtualHostName) throws ZipException, IOException, ParserConfigurationException, SAXException, TransformerException {
        final Map<String, String> zip_properties = new HashMap<>();
        // "create"="true" lets the provider create the archive if it is missing; here the file
        // already exists. Edits are written only when the FileSystem is closed.
        zip_properties.put("create", "true");
        
        // The "jar:" scheme selects the JDK zip file system provider for this file.
        URI uri = URI.create("jar:" + file.toPath().toUri());
        
        try (FileSystem zipfs = FileSystems.newFileSystem(uri, zip_properties)) {
            try (ZipFile zf = new ZipFile(file)) {
                Enumeration<? extends ZipEntry> entries = zf.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    
                    // The match uses contains, so "META-INF/application.xml" and also
                    // "jboss-application.xml" take this branch. This test runs before the
                    // jboss-web.xml test.
                    if (entry.getName().contains("application.xml")) {
                        
                        configura(zipfs.getPath(entry.getName()), new ConfiguraVirtualHostXmlApplication());
                        
                    } else if (entry.getName().contains("jboss-web.xml")) {
                        
                        configura(zipfs.getPath(entry.getName()), new ConfiguraVirtualHostXmlJBossWeb(virtualHostName));
                        
                    }
                }
            }
        }
    }
    private void configura(Path xmlfilepath, ConfiguraVirtualHostXmlIntf  configurador) throws IOException, ParserConfigurationException, SAXException, TransformerException {
        // The temporary file's name prefix is the class's canonical name.
        File xmltempfile = File.createTempFile(getClass().getCanonicalName(), ".xml");
        
        Files.copy(xmlfilepath, xmltempfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        configurador.configuraXml(xmltempfile);
        // Copying back with REPLACE_EXISTING overwrites the entry inside the zip FileSystem, which
        // is saved when scanZip closes it.
        Files.copy(xmltempfile.toPath(), xmlfilepath, StandardCopyOption.REPLACE_EXISTING);
        
        xmltempfile.deleteOnExit();
    }
    
    /**
     * Extrai os arquivos war do pacote para o diretorio atual
     * e retorna os nomes extraidos.
     */
    private List<String> extractWars(File pacote) throws ZipException,
            IOException, ParserConfigurationException, SAXException, TransformerException {
        List<String> war = new ArrayList<>();
        
        try (ZipFile zipFile = new ZipFile(pacote)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // contains(".war") matches "app.war" but also a name like "app.war.bak".
                if (entry.getName().contains(".war")) {
                    // The entry name becomes a path relative to the working directory. The same
                    // name is returned so the caller can locate the file.
                    File file = new File(entry.getName());
                    
                    FileOutputStream ouputStream = new FileOutputStream(file);
                    IOUtils.copy(zipFile.getInputStream(entry), ouputStream);
                    ouputStream.close();
                    
                    war.add(entry.getName());
                    
                    file.deleteOnExit();
                }
            }
        }
        return war;
    }
}
