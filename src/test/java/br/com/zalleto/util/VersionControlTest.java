/*
 * Checks that isVersaoDisponivelSuperior compares dotted versions part by part as numbers, treats
 * a missing part as zero, and never calls an empty or null available version higher.
 */
package br.com.zalleto.util;

import static br.com.zalleto.util.VersionControl.isVersaoDisponivelSuperior;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionControlTest {

	@Test
	public void partsAreComparedAsNumbers() {
		assertTrue(isVersaoDisponivelSuperior("1.5.10", "1.5.5"));
		assertFalse(isVersaoDisponivelSuperior("1.5.5", "1.5.10"));
		assertTrue(isVersaoDisponivelSuperior("2.0", "1.9.9"));
		assertFalse(isVersaoDisponivelSuperior("1.5.5", "1.5.5"));
	}

	@Test
	public void aMissingPartCountsAsZero() {
		assertFalse(isVersaoDisponivelSuperior("1.5", "1.5.0"));
		assertTrue(isVersaoDisponivelSuperior("1.5.0.1", "1.5"));
		assertFalse(isVersaoDisponivelSuperior("1.5", "1.5.1"));
	}

	@Test
	public void anUnknownAvailableVersionIsNeverHigher() {
		assertFalse(isVersaoDisponivelSuperior("", "1.5.5"));
		assertFalse(isVersaoDisponivelSuperior(null, "1.5.5"));
	}
}
