/*
 * Pairs two HeapVO snapshots, heap and non-heap usage, which stay null until their setters are
 * called; nothing here reads them.
 */
package br.com.zalleto.instalador.vo;

public class MemoriaVO {

	private HeapVO heapMemoryUsage;
	private HeapVO nonHeapMemoryUsage;

	public void setHeapMemoryUsage(HeapVO heapMemoryUsage) {
		this.heapMemoryUsage = heapMemoryUsage;
	}

	public void setNonHeapMemoryUsage(HeapVO nonHeapMemoryUsage) {
		this.nonHeapMemoryUsage = nonHeapMemoryUsage;
	}
}
