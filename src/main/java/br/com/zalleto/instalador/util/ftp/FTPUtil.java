/*
 * Connects to an FTP server, either directly or through an HTTP proxy via FTPHTTPClient, and then
 * either lists a remote directory or downloads one file into a local file while reporting
 * progress. Both public methods follow the same order. They parse an optional port from the server
 * string, connect, check the reply code, log in, pick active or passive mode, change directory, do
 * the work, then send noop and logout. Failures surface as FtpException, and each method tries to
 * disconnect in its finally block.
 */
package br.com.zalleto.instalador.util.ftp;

import br.com.zalleto.instalador.business.InstaladorProgress;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;

public class FTPUtil {

	private final static Logger logger = Logger.getLogger(FTPUtil.class.getName());

	/**
	 * Turns commons-net copy callbacks into a fraction for the progress bar: totalBytesTransferred
	 * divided by the expected size, so 512 of 2048 bytes gives 0.25.
	 */
	static class CopyStreamAdapterInstalador extends CopyStreamAdapter {

		private final InstaladorProgress pgbr;
		/**
		 * Held as a float so that the division in bytesTransferred yields a fraction instead of
		 * long integer division.
		 */
		private float filesize;

		public CopyStreamAdapterInstalador(InstaladorProgress pgbr, long filesize) {
			this.pgbr = pgbr;
			this.filesize = filesize;
		}

		@Override
		public void bytesTransferred(long totalBytesTransferred,
				int bytesTransferred, long streamSize) {
			// A size of 0 means the file's size was never found, so nothing is reported instead of
			// dividing by zero.
			if (this.filesize > 0) {
				pgbr.setProgress(totalBytesTransferred / this.filesize);
			}
		}
	}

	/**
	 * Returns the entries of ftpDirectory. proxyPort is a string here, and a non-numeric value
	 * throws NumberFormatException, which is not wrapped in FtpException.
	 */
	public static FTPFile[] listFilesFromFTP(String ftpServer, String username,
			String password, boolean useActiveMode,
			boolean useProxy, String proxyHost, String proxyPort,
			String proxyUser, String proxyPassword,
			String ftpDirectory) throws FtpException {

		FTPClient ftpClient = null;
		FTPFile[] lista;
		try {
			if (useProxy) {
				ftpClient = new FTPHTTPClient(proxyHost,
						Integer.parseInt(proxyPort), proxyUser, proxyPassword);

			} else {
				ftpClient = new FTPClient();
			}

			int port = 0;
			// A value like "host:2121" splits into host and port. With no colon, or with more than
			// one, the whole string is the host and port stays 0, meaning the client's default
			// port.
			String[] parts = ftpServer.split(":");
			if (parts.length == 2) {
				ftpServer = parts[0];
				port = Integer.parseInt(parts[1]);
			}

			if (port > 0) {
				ftpClient.connect(ftpServer, port);
			} else {
				ftpClient.connect(ftpServer);
			}

			logger.log(Level.FINEST, "Connected to {0} on {1}",
					new Object[]{ftpServer, port > 0 ? port : ftpClient.getDefaultPort()});

			// After connection attempt, you should check the reply code to verify
			// success.
			int replyCode = ftpClient.getReplyCode();

			// The socket can connect while the server still refuses with a non-positive greeting,
			// so the connection is closed before throwing.
			if (!FTPReply.isPositiveCompletion(replyCode)) {
				ftpClient.disconnect();
				logger.log(Level.WARNING, "O servidor FTP recusou a conexão");
				throw new FtpException("O servidor FTP recusou a conexão");
			}

			boolean login = ftpClient.login(username, password);

			if (!login) {
				logger.log(Level.WARNING, "Não foi possível se conectar ao servidor FTP com as credenciais fornecidas");
				throw new FtpException("Não foi possível se conectar ao servidor FTP com as credenciais fornecidas");
			}

			// The mode is set after login and before listFiles or retrieveFile, because it governs
			// how their data connections are opened.
			if (useActiveMode) {
				ftpClient.enterLocalActiveMode();
			} else {
				ftpClient.enterLocalPassiveMode();
			}

			boolean changeWorkingDirectory = ftpClient.changeWorkingDirectory(ftpDirectory);

			if (!changeWorkingDirectory) {
				logger.log(Level.WARNING, "O diretório fornecido não existe no servidor FTP");
				throw new FtpException("O diretório fornecido não existe no servidor FTP");
			}

			lista = ftpClient.listFiles();

			ftpClient.noop(); // check that control connection is working OK

			ftpClient.logout();

		} catch (IOException e) {
			// I/O failures are wrapped in FtpException after a best-effort disconnect whose own
			// errors are ignored.
			if (ftpClient.isConnected()) {
				try {
					ftpClient.disconnect();
				} catch (IOException f) {
					// do nothing
				}
			}
			logger.log(Level.SEVERE, null, e);
			throw new FtpException(e);
		} finally {
			// Runs on success too, closing the socket after logout. An exception thrown here
			// replaces any exception already in flight.
			if (ftpClient.isConnected()) {
				try {
					ftpClient.disconnect();
				} catch (IOException ex) {
					throw new FtpException("Erro ao desconectar-se do FTP");
				}
			}
		}

		return lista;
	}

	/**
	 * fileNameLocal is created or truncated before connecting, so a later failure can leave an
	 * empty or partial local file.
	 */
	public static void downloadFromFTP(String ftpServer, String username, String password,
			boolean useActiveMode,
			boolean useProxy, String proxyHost, int proxyPort, String proxyUser, String proxyPassword,
			String fileNameServer, String fileNameLocal, String ftpDirectory, InstaladorProgress pgbr) throws FtpException {

		FTPClient ftpClient = null;
		OutputStream data = null;
		try {
			data = new FileOutputStream(fileNameLocal);

			if (useProxy) {
				ftpClient = new FTPHTTPClient(proxyHost,
						proxyPort, proxyUser, proxyPassword);

			} else {
				ftpClient = new FTPClient();
			}

			int port = 0;
			String[] parts = ftpServer.split(":");
			if (parts.length == 2) {
				ftpServer = parts[0];
				port = Integer.parseInt(parts[1]);
			}

			if (port > 0) {
				ftpClient.connect(ftpServer, port);
			} else {
				ftpClient.connect(ftpServer);
			}

			logger.log(Level.FINEST, "Connected to {0} on {1}",
					new Object[]{ftpServer, port > 0 ? port : ftpClient.getDefaultPort()});

			// After connection attempt, you should check the reply code to verify
			// success.
			int replyCode = ftpClient.getReplyCode();

			if (!FTPReply.isPositiveCompletion(replyCode)) {
				ftpClient.disconnect();
				logger.log(Level.WARNING, "O servidor FTP recusou a conexão");
				throw new FtpException("O servidor FTP recusou a conexão");
			}

			boolean login = ftpClient.login(username, password);

			if (!login) {
				logger.log(Level.WARNING, "Não foi possível se conectar ao servidor FTP com as credenciais fornecidas");
				throw new FtpException("Não foi possível se conectar ao servidor FTP com as credenciais fornecidas");
			}

			if (useActiveMode) {
				ftpClient.enterLocalActiveMode();
			} else {
				ftpClient.enterLocalPassiveMode();
			}

			boolean changeWorkingDirectory = ftpClient.changeWorkingDirectory(ftpDirectory);
			
			if (!changeWorkingDirectory) {
				logger.log(Level.WARNING, "O diretório fornecido não existe no servidor FTP");
				throw new FtpException("O diretório fornecido não existe no servidor FTP");
			}

			// Binary type keeps the bytes unchanged, whereas ASCII type may rewrite line endings.
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);

			// The size comes from a listing matched by exact name. If nothing matches, it stays 0
			// and no progress is shown; if several entries match, the last one wins.
			long filesize = 0;
			for (FTPFile ftpFile : ftpClient.listFiles()) {
				if (ftpFile.getName().equals(fileNameServer)) {
					filesize = ftpFile.getSize();
				}
			}
			CopyStreamAdapter streamListener = new CopyStreamAdapterInstalador(pgbr, filesize);
			// Registered before retrieveFile so that the copy loop calls back into pgbr as bytes
			// arrive.
			ftpClient.setCopyStreamListener(streamListener);

			boolean retrieved = ftpClient.retrieveFile(fileNameServer, data);

			if (!retrieved) {
				logger.log(Level.WARNING, "Não foi possível recuperar o arquivo no servidor FTP");
				throw new FtpException("Não foi possível recuperar o arquivo no servidor FTP");
			}

			ftpClient.noop(); // check that control connection is working OK

			ftpClient.logout();

		} catch (IOException e) {
			if (ftpClient != null && ftpClient.isConnected()) {
				try {
					ftpClient.disconnect();
				} catch (IOException f) {
					// do nothing
				}
			}
			logger.log(Level.SEVERE, null, e);
			throw new FtpException(e);
		} finally {
			// The local stream is closed before the disconnect, and a close failure is rethrown
			// unchecked.
			if (data != null) {
				try {
					data.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			if (ftpClient != null && ftpClient.isConnected()) {
				try {
					ftpClient.disconnect();
				} catch (IOException ex) {
					throw new FtpException("Erro ao desconectar-se do FTP");
				}
			}
		}
	}

}
