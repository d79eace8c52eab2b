/*
 * Four memory figures (init, committed, max and used), set as longs but not readable through any
 * method here.
 */
package br.com.zalleto.instalador.vo;

public class HeapVO {

	private long init;
	private long committed;
	private long max;
	private long used;

	public void setInit(long init) {
		this.init = init;
	}

	public void setCommitted(long committed) {
		this.committed = committed;
	}

	public void setMax(long max) {
		this.max = max;
	}

	public void setUsed(long used) {
		this.used = used;
	}
}
