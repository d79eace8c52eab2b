/*
 * Mutable bean for one datasource's settings: naming, connection URL and driver, credentials or a
 * security domain, pool bounds, transaction options, a validation query and an enabled flag. Every
 * getter and setter is a plain field access with no checks, so the defaults are Java's: null
 * strings, false flags and zero pool sizes.
 */
package br.com.zalleto.instalador.vo;

public class DatasourceVO {

	private String datasourceName;
	private String jndiName;
	private String connectionUrl;
	private String driverName;
	private String driverClass;
	private String userName;
	/**
	 * Kept as plain text; nothing here makes it exclusive of securityDomain.
	 */
	private String password;
	private String securityDomain;
	/**
	 * Separate from securityDomain, so a domain name can be set while this stays false; readers
	 * must check both.
	 */
	private boolean useSecurityDomain;
	/**
	 * No check keeps minPoolSize at or below maxPoolSize, and both are 0 until set.
	 */
	private int minPoolSize;
	private int maxPoolSize;
	/**
	 * Free text; nothing here limits it to known isolation level names.
	 */
	private String transactionIsolation;
	private boolean useJta;
	private boolean useCcm;
	private boolean prefill;
	/**
	 * Null until set; the class neither requires nor checks a query.
	 */
	private String checkValidConnectionSql;
	/**
	 * Defaults to false, so a new instance counts as disabled until setEnabled(true) is called.
	 */
	private boolean enabled;

	public String getDatasourceName() {
		return datasourceName;
	}

	public void setDatasourceName(String datasourceName) {
		this.datasourceName = datasourceName;
	}

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public String getConnectionUrl() {
		return connectionUrl;
	}

	public void setConnectionUrl(String connectionUrl) {
		this.connectionUrl = connectionUrl;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSecurityDomain() {
		return securityDomain;
	}

	public void setSecurityDomain(String securityDomain) {
		this.securityDomain = securityDomain;
	}

	public boolean isUseSecurityDomain() {
		return useSecurityDomain;
	}

	public void setUseSecurityDomain(boolean useSecurityDomain) {
		this.useSecurityDomain = useSecurityDomain;
	}

	public int getMinPoolSize() {
		return minPoolSize;
	}

	public void setMinPoolSize(int minPoolSize) {
		this.minPoolSize = minPoolSize;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	public String getTransactionIsolation() {
		return transactionIsolation;
	}

	public void setTransactionIsolation(String transactionIsolation) {
		this.transactionIsolation = transactionIsolation;
	}

	public boolean isUseJta() {
		return useJta;
	}

	public void setUseJta(boolean useJta) {
		this.useJta = useJta;
	}

	public boolean isUseCcm() {
		return useCcm;
	}

	public void setUseCcm(boolean useCcm) {
		this.useCcm = useCcm;
	}

	public boolean isPrefill() {
		return prefill;
	}

	public void setPrefill(boolean prefill) {
		this.prefill = prefill;
	}

	public String getCheckValidConnectionSql() {
		return checkValidConnectionSql;
	}

	public void setCheckValidConnectionSql(String checkValidConnectionSql) {
		this.checkValidConnectionSql = checkValidConnectionSql;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
