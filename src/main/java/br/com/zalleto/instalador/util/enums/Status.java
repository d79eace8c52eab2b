/*
 * Five plain constants with no fields or methods; their ordinals follow declaration order.
 */
package br.com.zalleto.instalador.util.enums;

public enum Status {
	SUCCESS,
	CONFIGURATION_MODIFIED_REQUIRES_RESTART,
	FAILED,
	ROLLED_BACK,
	NOT_EXECUTED
}
