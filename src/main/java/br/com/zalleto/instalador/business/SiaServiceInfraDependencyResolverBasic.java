/*
 * Base for resolvers that make sure a Firebird datasource exists in JBoss before a module is
 * deployed. Subclasses supply only the datasource name, which also sets the JNDI name. resolve
 * asks the CLI whether the datasource exists, and if not it builds one from the SIA ini file's
 * server, port and database path, creates it and then enables it.
 */
package br.com.zalleto.instalador.business;

import br.com.zalleto.instalador.model.Params;
import br.com.zalleto.instalador.util.cli.JBossCli;
import br.com.zalleto.instalador.vo.DatasourceVO;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile;
import org.ini4j.Wini;

public abstract class SiaServiceInfraDependencyResolverBasic implements ModuloServiceInfraDependencyResolver {
	protected static final String JNDI_NAME = "java:/jdbc/";
	private static final Logger logger = Logger.getLogger(SiaServiceInfraDependencyResolverBasic.class);
	private Params params;
	
	protected abstract String getDatasourceName();
	
	protected String getJndiName() {
		// A datasource name of "abc" gives "java:/jdbc/abc".
		return JNDI_NAME + getDatasourceName();
	}
	
	public SiaServiceInfraDependencyResolverBasic(final Params params) {
		this.params = params;
	}
	
	@Override
	public void resolve(final JBossCli cli) throws Exception {
		// An existing datasource is left as it is, and none of its settings are compared or
		// updated.
		if(!cli.checkIfDatasourceExists(getDatasourceName())) {
			createDatasource(cli);
		}		
	}
	
	private void createDatasource(final JBossCli cli) throws Exception {
		logger.info("Criando Datasource " + getDatasourceName());
		
		final DatasourceVO datasource = new DatasourceVO();
		
		datasource.setDatasourceName(getDatasourceName());
		datasource.setJndiName(getJndiName());
		datasource.setConnectionUrl(getConnectionUrlFromIni());
		datasource.setDriverName("jaybird_2.2.4");
		datasource.setDriverClass("org.firebirdsql.jdbc.FBDriver");
		datasource.setUserName("fscsia");
		datasource.setPassword("<DB_PASSWORD>");
		datasource.setMinPoolSize(5);
		datasource.setMaxPoolSize(15);
		datasource.setTransactionIsolation("TRANSACTION_READ_COMMITTED");
		datasource.setUseCcm(false);
		datasource.setUseJta(true);
				
		cli.createDatasource(datasource);
		
		logger.info("Datasource criado com sucesso");
		
		// Runs only after createDatasource returned without throwing.
		cli.enableDatasource(datasource.getDatasourceName());
		
		logger.info("Datasource habilitado com sucesso");
	}
	
	/**
	 * A missing "SIA" section or "Caminho_Base_Dados" key throws a NullPointerException. With
	 * server "srv", port "3050" and path "C:/d/base.fdb", the result is
	 * "jdbc:firebirdsql:srv/3050:C:/d/base.fdb?lc_ctype=WIN1252".
	 */
	private String getConnectionUrlFromIni() throws InvalidFileFormatException, IOException {
		final Wini ini = new Wini(new File(params.getSiaIni()));
		final Profile.Section section = ini.get("SIA");

		final String servidor = section.get("SERVIDOR");
		final String porta = section.get("PORTACON");
		// Any run of backslashes or slashes collapses to one slash, so "C:\\d\base.fdb" becomes
		// "C:/d/base.fdb"; quoteReplacement keeps the slash literal.
		final String caminho = section.get("Caminho_Base_Dados").replaceAll("(\\\\+|/+)", Matcher.quoteReplacement("/"));

		return new MessageFormat("jdbc:firebirdsql:{0}/{1}:{2}?lc_ctype=WIN1252").format(new Object[] { servidor, porta, caminho });
	}
}
