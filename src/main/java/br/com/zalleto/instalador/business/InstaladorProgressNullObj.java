package br.com.zalleto.instalador.business;

/**
 * Progresso que nao exibe nada.
 */
public class InstaladorProgressNullObj implements InstaladorProgress {

	@Override
	public void setProgress(float progress) {
	}
}
