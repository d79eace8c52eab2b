/*
 * Checked exception built either from a message or by wrapping a cause.
 */
package br.com.zalleto.instalador.util.ftp;

public class FtpException extends Exception {

	private static final long serialVersionUID = 1L;

	public FtpException(String message) {
		super(message);
	}

	public FtpException(Throwable cause) {
		super(cause);
	}
}
