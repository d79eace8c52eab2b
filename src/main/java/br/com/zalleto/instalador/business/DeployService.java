/*
 * Fills in the installed version of each module. It matches the server's deployments against the
 * modules' web contexts and asks each matching context for its version over HTTP. verificarVersoes
 * opens one JBossCli session to learn the web URI, and recuperarDeployments opens a second session
 * for the deployment list. Both sessions are closed by try-with-resources.
 */
package br.com.zalleto.instalador.business;

import br.com.zalleto.instalador.model.Modulo;
import br.com.zalleto.instalador.model.Params;
import br.com.zalleto.instalador.util.cli.JBossCli;
import br.com.zalleto.instalador.vo.DeployVO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;

public class DeployService {
    static Logger logger = Logger.getLogger(DeployService.class);

	/**
	 * Returns the server's deployment list through a short-lived CLI session bound to the
	 * configured IP and port.
	 */
	private List<DeployVO> recuperarDeployments(final Params params) throws Exception {
        try (JBossCli jBossCli = new JBossCli(params.getJbossIp(), params.getJbossPort())) {

            return jBossCli.getDeployments();
        }
	}

	public void verificarVersoes(final Params params, List<Modulo> modulos)
			throws Exception {
		
		if (params.isDebug()) {
			logger.info("Listando Módulos Instalados em " + params.getJbossIp());
		}
		
		URI uri = null;
        try (JBossCli jBossCli = new JBossCli(params.getJbossIp(), params.getJbossPort())) {

            uri = jBossCli.getWebUri();
        }
		
		List<DeployVO> deployments = recuperarDeployments(params);
		
		for (DeployVO deploy : deployments) {
			
			for (Modulo modulo : modulos) {
				// A module whose context appears in several deployments is queried once per match,
				// and the last answer wins. Modules that match no deployment keep their previous
				// installed version.
				if (deploy.getContexts().contains(modulo.getContexto())) {
					if (params.isDebug()) {
						logger.info("Verificando " + modulo.getNome());
					}
					
					modulo.setVersaoInstalada(recuperarVersao(uri, modulo.getContexto()));
					
					if (params.isDebug()) {
						logger.info(modulo.getNome() + " instalado " + modulo.getVersaoInstalada());
					}
				}
			}
		}
	}
	
	private String recuperarVersao(URI uri, String contexto) throws IOException {
		URL url = new URL("http://" + uri.getHost() + ":" + uri.getPort() + contexto + "/versao"); 
	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

	    conn.setRequestMethod("GET"); 

	    // Only the first line of a 200 response is returned as the version. Any other status
	    // yields null.
	    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 200
	        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
	            return reader.readLine();
	        }
	    } else {
	        conn.disconnect();
	        return null;
	    }
	}
}
