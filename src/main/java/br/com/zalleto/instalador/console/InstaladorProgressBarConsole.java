/*
 * Draws a fixed-width text bar for each progress value and skips the redraw when the whole
 * percentage has not changed.
 */
package br.com.zalleto.instalador.console;

import br.com.zalleto.instalador.business.InstaladorProgress;

/**
 * Barra de progresso em texto, redesenhada na mesma linha da saida padrao.
 */
public class InstaladorProgressBarConsole implements InstaladorProgress {

	private static final int LARGURA = 50;
	/**
	 * Starts at -1 so that the first call always prints, even at 0%.
	 */
	private int ultimoPercentual = -1;

	@Override
	public void setProgress(float progress) {
		int percentual = (int) (progress * 100);
		if (percentual == ultimoPercentual) {
			return;
		}
		ultimoPercentual = percentual;
		// The clamp keeps the bar within its width even for values outside 0..1. For example, 0.37
		// gives 37%, and 37 * 50 / 100 gives 18 filled cells.
		int preenchido = Math.max(0, Math.min(LARGURA, percentual * LARGURA / 100));
		StringBuilder sb = new StringBuilder("\r[");
		for (int i = 0; i < LARGURA; i++) {
			sb.append(i < preenchido ? '=' : ' ');
		}
		sb.append("] ").append(percentual).append('%');
		System.out.print(sb);
		System.out.flush();
	}
}
