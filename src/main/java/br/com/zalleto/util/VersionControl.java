package br.com.zalleto.util;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public final class VersionControl {

	private VersionControl() {
	}

	/**
	 * Compara as versoes parte a parte, numericamente (1.5.10 e superior a 1.5.5); uma parte
	 * ausente vale 0.
	 *
	 * @return true quando a versao disponivel e superior a instalada; false quando a disponivel
	 *         nao foi informada
	 */
	public static boolean isVersaoDisponivelSuperior(String versaoDisponivel, String versaoInstalada) {
		if (StringUtils.isBlank(versaoDisponivel)) {
			return false;
		}
		String[] disponivel = versaoDisponivel.trim().split("\\.");
		String[] instalada = StringUtils.defaultString(versaoInstalada).trim().split("\\.");
		for (int i = 0; i < Math.max(disponivel.length, instalada.length); i++) {
			int d = i < disponivel.length ? NumberUtils.toInt(disponivel[i]) : 0;
			int n = i < instalada.length ? NumberUtils.toInt(instalada[i]) : 0;
			if (d != n) {
				return d > n;
			}
		}
		return false;
	}
}
