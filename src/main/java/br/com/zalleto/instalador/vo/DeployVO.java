/*
 * Holder for a deployment's name, enabled flag, runtime name and context list. Only the contexts
 * can be read back, and the setter stores the given list reference itself.
 */
package br.com.zalleto.instalador.vo;

import java.util.List;

public class DeployVO {

	private String name;
	private boolean enabled;
	private String runtimeName;
	private List<String> contexts;

	public void setName(String name) {
		this.name = name;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setRuntimeName(String runtimeName) {
		this.runtimeName = runtimeName;
	}

	public List<String> getContexts() {
		return contexts;
	}

	public void setContexts(List<String> contexts) {
		this.contexts = contexts;
	}
}
