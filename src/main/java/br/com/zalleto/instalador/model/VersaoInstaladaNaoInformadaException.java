package br.com.zalleto.instalador.model;

/**
 * Lancada quando a versao instalada de um modulo nao e conhecida.
 */
public class VersaoInstaladaNaoInformadaException extends Exception {

	private static final long serialVersionUID = 1L;

	public VersaoInstaladaNaoInformadaException(String message) {
		super(message);
	}
}
