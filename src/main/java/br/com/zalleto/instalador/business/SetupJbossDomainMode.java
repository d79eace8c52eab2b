/*
 * Switches a JBoss installation's bin scripts to domain mode. The default-named service scripts
 * for Windows, init.d and init.d shell are renamed to "-standalone" names, and the domain variants
 * take over the default names. The return value of renameTo is ignored, so a missing script leaves
 * that pair unchanged without an error.
 */
package br.com.zalleto.instalador.business;

import br.com.zalleto.instalador.model.Params;

import java.io.File;

import org.apache.log4j.Logger;

public class SetupJbossDomainMode {

	Logger logger = Logger.getLogger(SetupJbossDomainMode.class);
	private final Params params;
	private final String jbossDirName;

	public SetupJbossDomainMode(final Params params, final String jbossDirName) {
		this.params = params;
		this.jbossDirName = jbossDirName;
	}

	public void setup() {
		logger.info("Configurando JBoss para modo domínio");
		// bindir ends with a separator so the helpers can append script names directly; jbossDir
		// "/opt" and jbossDirName "jboss" give "/opt/jboss/bin/".
		String bindir = params.getJbossDir() + File.separator + jbossDirName + File.separator + "bin" + File.separator;		
		// Each standalone rename runs before its domain counterpart, so the default name is free
		// before the domain script is moved onto it.
		renameServiceBatToServiceStandaloneBat(bindir);
		renameServiceDomainBatToServiceBat(bindir);
		renameServiceInitdToServiceStandaloneInitd(bindir);
		renameServiceDomainInitdToServiceInitd(bindir);
		renameServiceShInitdToServiceStandaloneShInitd(bindir);
		renameServiceDomainShInitdToServiceShInitd(bindir);
		logger.info("JBoss Configurando para modo domínio com sucesso");
	}

	private void renameServiceDomainShInitdToServiceShInitd(String bindir) {
		File f = new File(bindir + "init.d" + File.separator + "jboss-as-domain.sh");		
		f.renameTo(new File(bindir + "init.d" + File.separator + "jboss-as.sh"));		
	}

	private void renameServiceShInitdToServiceStandaloneShInitd(String bindir) {
		File f = new File(bindir + "init.d" + File.separator + "jboss-as.sh");		
		f.renameTo(new File(bindir + "init.d" + File.separator + "jboss-as-standalone.sh"));		
		
	}

	private void renameServiceBatToServiceStandaloneBat (String bindir) {
		File f = new File(bindir + "service.bat");		
		f.renameTo(new File(bindir + "service-standalone.bat"));		
	}
	
	private void renameServiceDomainBatToServiceBat(String bindir) {
		File f = new File(bindir + "service-domain.bat");		
		f.renameTo(new File(bindir + "service.bat"));
	}
	
	private void renameServiceDomainInitdToServiceInitd(String bindir) {
		File f = new File(bindir + "init.d" + File.separator + "jboss-as-domain");		
		f.renameTo(new File(bindir + "init.d" + File.separator + "jboss-as"));		
	}
	
	private void renameServiceInitdToServiceStandaloneInitd(String bindir) {
		File f = new File(bindir + "init.d" + File.separator + "jboss-as");		
		f.renameTo(new File(bindir + "init.d" + File.separator + "jboss-as-standalone"));		
	
	}
}
