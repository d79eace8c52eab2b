/*
 * Holds one module as the central server lists it, plus two transient fields that the installer
 * fills in locally: the installed version and the downloaded file. The listed fields have getters
 * only. isUpdate compares the available and installed versions through VersionControl, and it
 * throws until the installed version has been set.
 */
package br.com.zalleto.instalador.model;

import br.com.zalleto.instalador.vo.ArquivoVO;
import br.com.zalleto.util.VersionControl;

/**
 * Modulo como o servidor central o lista.
 */
public class Modulo {

	private int id;
	private String nome;
	private String versaoDisponivel;
	private String contexto;
	private String urlDownload;
	private String tipoDownload;
	private String usrDownload;
	private String pwdDownload;

	/**
	 * Transient, so serialization skips it; it must be set with setVersaoInstalada before isUpdate
	 * is called.
	 */
	private transient String versaoInstalada;
	private transient ArquivoVO arquivoBaixado;

	public int getId() {
		return id;
	}

	public String getNome() {
		return nome;
	}

	public String getVersaoDisponivel() {
		return versaoDisponivel;
	}

	public String getContexto() {
		return contexto;
	}

	public String getUrlDownload() {
		return urlDownload;
	}

	public String getTipoDownload() {
		return tipoDownload;
	}

	public String getUsrDownload() {
		return usrDownload;
	}

	public String getPwdDownload() {
		return pwdDownload;
	}

	public String getVersaoInstalada() {
		return versaoInstalada;
	}

	public void setVersaoInstalada(String versaoInstalada) {
		this.versaoInstalada = versaoInstalada;
	}

	public ArquivoVO getArquivoBaixado() {
		return arquivoBaixado;
	}

	public void setArquivoBaixado(ArquivoVO arquivoBaixado) {
		this.arquivoBaixado = arquivoBaixado;
	}

	/**
	 * @return true quando a versao disponivel e superior a instalada
	 * @throws VersaoInstaladaNaoInformadaException quando a versao instalada nao e conhecida
	 */
	public boolean isUpdate() throws VersaoInstaladaNaoInformadaException {
		// Null means unknown, so the caller gets a checked exception instead of a guessed result;
		// an empty string passes this check.
		if (versaoInstalada == null) {
			throw new VersaoInstaladaNaoInformadaException("Versão instalada do " + nome + " não informada");
		}
		// Gives false when versaoDisponivel is blank or equal to the installed one. For example,
		// 1.5.10 against 1.5.5 gives true.
		return VersionControl.isVersaoDisponivelSuperior(versaoDisponivel, versaoInstalada);
	}
}
