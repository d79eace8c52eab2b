/*
 * Records whether the server is running, plus its state text, release codename and release
 * version; the class offers setters only, so no method here reads them back.
 */
package br.com.zalleto.instalador.vo;

public class JBossVO {

	private boolean running;
	private String serverState;
	private String releaseCodename;
	private String releaseVersion;

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void setServerState(String serverState) {
		this.serverState = serverState;
	}

	public void setReleaseCodename(String releaseCodename) {
		this.releaseCodename = releaseCodename;
	}

	public void setReleaseVersion(String releaseVersion) {
		this.releaseVersion = releaseVersion;
	}
}
