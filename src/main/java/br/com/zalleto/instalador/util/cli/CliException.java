package br.com.zalleto.instalador.util.cli;

public class CliException extends Exception {

	private static final long serialVersionUID = 1L;

	public CliException(String message) {
		super(message);
	}

	public CliException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param orientacao o que o usuario deve verificar; faz parte da mensagem
	 */
	public CliException(String message, String orientacao, Throwable cause) {
		super(message + " " + orientacao, cause);
	}
}
