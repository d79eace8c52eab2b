package br.com.zalleto.instalador.business;

/**
 * Recebe o andamento de um download ou de uma extracao.
 */
public interface InstaladorProgress {

	/**
	 * @param progress parte concluida, de 0 a 1
	 */
	void setProgress(float progress);
}
