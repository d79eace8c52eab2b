/*
 * Settings of one security domain: name, cache type, a login module with its flag, credentials,
 * authentication and a change-password flag. cacheType has only a setter, while authentication and
 * changePassword have only getters, so in this class those two stay null and false.
 */
package br.com.zalleto.instalador.vo;

public class SecurityDomainVO {

	private String name;
	private String cacheType;
	private String loginModule;
	private String flag;
	private String username;
	private String password;
	private String authentication;
	/**
	 * Its reader is named getChangePassword, not isChangePassword.
	 */
	private boolean changePassword;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCacheType(String cacheType) {
		this.cacheType = cacheType;
	}

	public String getLoginModule() {
		return loginModule;
	}

	public void setLoginModule(String loginModule) {
		this.loginModule = loginModule;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAuthentication() {
		return authentication;
	}

	public boolean getChangePassword() {
		return changePassword;
	}
}
