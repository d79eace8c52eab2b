/*
 * Installs one module: it fetches the module's file over FTP or over a URL built from the download
 * type, or takes the local path given in the parameters, and records the file on the module. It
 * then opens a JBoss CLI connection, runs the dependency resolver chosen from the module's
 * context, and configures a virtual host if one is set. Finally it deploys the file under a name
 * cut from the file name. instalar stores the parameters and progress in fields that the private
 * steps read, so it must run before them, and each call overwrites those fields.
 */
package br.com.zalleto.instalador.business;

import br.com.zalleto.instalador.model.Modulo;
import br.com.zalleto.instalador.model.Params;
import br.com.zalleto.instalador.util.cli.JBossCli;
import br.com.zalleto.instalador.util.ftp.FTPUtil;
import br.com.zalleto.instalador.util.http.FileDownloader;
import br.com.zalleto.instalador.vo.ArquivoVO;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ModuloService {
	
	static Logger logger = Logger.getLogger(ModuloService.class);
	/**
	 * Set by instalar and read by download, downloadFtp, downloadHttp, publicar and the resolver
	 * factory.
	 */
	private Params params;
	private InstaladorProgress progress;
	
	/**
	 * A MalformedURLException from the download step is logged and wrapped, and RuntimeExceptions
	 * thrown by the download helpers pass through as they are. Any throwable from deployment,
	 * including the first CLI error, is logged and wrapped in a RuntimeException.
	 */
	public void instalar(final Modulo modulo, final Params params, final InstaladorProgress progress) {
		this.params = params;
		this.progress = progress;
				
		try {
			download(modulo);
		} catch (MalformedURLException e) {
			logger.error(e);
			throw new RuntimeException(e);
		}
		
		try {
			publicar(modulo);
		} catch (Throwable e) {
			logger.error(e);
			throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * True when the name has at least two dots. For example, "app.war.zip" has its first dot at 3
	 * and its last at 7; "app.zip" has both at 3 and gives false; a name with no dot gives -1 and
	 * -1 and also false.
	 */
	private boolean isDoubleExtention(String nomeArquivo) {
		if (nomeArquivo.indexOf(".") < nomeArquivo.lastIndexOf(".")) {
			return true;
		}
		return false;
	}
	
	private void download(final Modulo modulo) throws MalformedURLException {
		String nomeArquivo = FilenameUtils.getName(modulo.getUrlDownload());
		
		// "app.war.zip" becomes "app.war", so the version and extension checks below work on the
		// inner name; replace removes every ".zip" in the name.
		if (FilenameUtils.getExtension(nomeArquivo).equals("zip") && (isDoubleExtention(nomeArquivo))) {
			nomeArquivo = nomeArquivo.replace(".zip", "");
		}
		
		String extention = FilenameUtils.getExtension(nomeArquivo);
		
		// Without a preset path, the version is added when the name lacks it: "app.war" with
		// version "1.2" becomes "app-1.2.war". An older local copy is deleted first, so the exists
		// check below reflects only the new download.
		if (params.getDownloadFilePath() == null) {		
			if (!nomeArquivo.contains(modulo.getVersaoDisponivel())) {	
				nomeArquivo = FilenameUtils.getBaseName(nomeArquivo).concat("-").concat(modulo.getVersaoDisponivel()).concat(".").concat(extention);
			}
			
			File file = new File(nomeArquivo);
			
			if (file.exists()) {
				file.delete();
			}
				
			logger.info("Baixando " + modulo.getNome());
			
			if ("FTP".equals(modulo.getTipoDownload())) {
				downloadFtp(modulo, nomeArquivo);
			} else {
				downloadHttp(modulo, nomeArquivo);
			}		
		} else {
			// A preset path skips the download entirely and is used as given.
			nomeArquivo = params.getDownloadFilePath();
		}
		
		logger.info(nomeArquivo);	
				
		File deploy = new File(nomeArquivo);
		
		// If no file exists, arquivoBaixado is not set here, and publicar then fails when it reads
		// the file.
		if (deploy.exists()) {
			modulo.setArquivoBaixado(new ArquivoVO(deploy));		
			logger.info(modulo.getNome() + " baixado com sucesso. " + String.format("%,2dKB", modulo.getArquivoBaixado().getTamanhoEmKB()));
		} else {
			logger.info(modulo.getNome() + " não foi baixado");
		}
	}
	
	private void downloadFtp(final Modulo modulo, final String nomeArquivo) {
		try {
			// urlDownload carries no scheme. "host/pub/mods/app.zip" gives server "host", path
			// "/pub/mods" and directory "pub/mods", while "host/app.zip" gives an empty path and
			// directory ".". The remote name keeps ".zip", but the local name is nomeArquivo.
			final String ftpServer = modulo.getUrlDownload().split("/")[0];
			final String ftpPath = FilenameUtils.getPathNoEndSeparator(modulo.getUrlDownload()).replace(ftpServer, "");
			final String ftpDirectory = ftpPath.isEmpty() ? "." : ftpPath.substring(1);
			
			FTPUtil.downloadFromFTP(ftpServer, modulo.getUsrDownload(), modulo.getPwdDownload(), false, params.isProxyUse(),
					params.getProxyIp(), params.getProxyPort(), params.getProxyUser(), params.getProxyPasswd(), FilenameUtils.getName(modulo.getUrlDownload()), nomeArquivo, ftpDirectory, progress);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

	}
	
	private void downloadHttp(final Modulo modulo, final String nomeArquivo) {
		try {
			URL url = new URL(modulo.getTipoDownload().concat("://").concat(modulo.getUrlDownload()));
			FileDownloader.downloadFile(url, nomeArquivo, progress);
		} catch (MalformedURLException ex) {
			throw new RuntimeException(ex);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} 		

	}
	
	private void publicar(final Modulo modulo) throws Throwable {
		
		// try-with-resources closes the CLI connection after the deploy or after any failure.
		try (JBossCli cli = new JBossCli(params.getJbossIp(), params.getJbossPort())) {
						
			final ModuloServiceInfraDependencyResolver moduloInfraDependencyResolver = createModuloInfraDependencyResolver(modulo);

			// Null means no context matched, and no dependencies are prepared.
			if(moduloInfraDependencyResolver != null) {
				moduloInfraDependencyResolver.resolve(cli);
			}
			
			File file;
			
			try
			{
				file = modulo.getArquivoBaixado().getFile();
			}
			catch (NullPointerException npe)
			{
				logger.error("Arquivo já baixado não encontrado");
				throw npe;
			}
			
			// The deployment name is the file name up to the first dash (the version suffix),
			// or the name without its extension when it has no dash
			String deploybasename = file.getName();
			int dashpos = deploybasename.indexOf("-");
			
			// A dash inside the base name also cuts the name there, so "my-app-1.2.war" deploys as
			// "my".
			deploybasename = dashpos < 0 ? FilenameUtils.getBaseName(deploybasename) : deploybasename.substring (0,dashpos);
			
			if (!StringUtils.isEmpty(params.getVirtualHost())) {
				logger.info("Configurando Virtual Host");			
				new ConfiguraVirtualHost().configuraModulo(file, params);
			}			
			logger.info("Instalando Módulo " + modulo.getNome());
			cli.deploy(file, deploybasename);		
			// The CLI collects errors instead of throwing them. The loop rethrows the first one,
			// and instalar wraps it.
			if (cli.getErrors().size() == 0) {
				logger.info(modulo.getNome() + " Instalado com Sucesso");
			} else {
				for (Throwable throwable : cli.getErrors()) {
					throw throwable;
				}	
			}			
		} 
		
	}
	
	/**
	 * Checks run in order and the first substring match wins, so a context containing both
	 * "sipweb" and "scpi" gets the sipweb resolver. A null context throws a NullPointerException
	 * at toLowerCase.
	 */
	private ModuloServiceInfraDependencyResolver createModuloInfraDependencyResolver(final Modulo modulo) {
		final String context = modulo.getContexto().toLowerCase();
		
		if(context.contains("sipweb")) {
			return new SipwebServiceInfraDependencyResolver(params);
		}
		
		if(context.contains("scpi")) {
			return new ScpiServiceInfraDependencyResolver(params);
		}
		
		if(context.toLowerCase().contains("atualizador")) {
			return new AtualizadorServiceInfraDependencyResolver(params);
		}
		
		if(context.toLowerCase().contains("sincronizador")) {
			return new SincronizadorServiceInfraDependencyResolver(params);
		}
		
		if(context.toLowerCase().contains("issweb")) {
			return new IsswebServiceInfraDependencyResolver(params);
		}
		
		if(context.toLowerCase().contains("servicosweb")) {
			return new ServicosWebServiceInfraDependencyResolver(params);
		}
		
		return null;
	}
}
