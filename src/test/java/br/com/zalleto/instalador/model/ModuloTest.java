/*
 * Checks Modulo.isUpdate on a module parsed by Gson with available version 2.0.10. Without an
 * installed version it throws; otherwise it is true only for a lower installed version.
 */
package br.com.zalleto.instalador.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.google.gson.Gson;

public class ModuloTest {

	private static Modulo modulo(String versaoInstalada) {
		Modulo modulo = new Gson().fromJson("{\"id\": 1, \"nome\": \"Sipweb\", \"versaoDisponivel\": \"2.0.10\"}", Modulo.class);
		modulo.setVersaoInstalada(versaoInstalada);
		return modulo;
	}

	@Test(expected = VersaoInstaladaNaoInformadaException.class)
	public void aModuleNotInstalledCannotBeCompared() throws Exception {
		modulo(null).isUpdate();
	}

	@Test
	public void anUpdateIsDueOnlyWhenTheAvailableVersionIsHigher() throws Exception {
		assertTrue(modulo("2.0.9").isUpdate());
		assertFalse(modulo("2.0.10").isUpdate());
		// 2.1 is higher than 2.0.10, since the parts compare as numbers.
		assertFalse(modulo("2.1").isUpdate());
	}
}
