/*
 * Describes one JDBC driver: its name, where it comes from (a deployment, or a module and slot),
 * its datasource, XA datasource and driver class names, its version numbers and its compliance
 * flag. Only setters exist, and none of them validates its input.
 */
package br.com.zalleto.instalador.vo;

public class JdbcDriverVO {

	private String driverName;
	private String deploymentName;
	private String moduleName;
	/**
	 * The slot pairs with moduleName; this class requires neither.
	 */
	private String moduleSlot;
	private String datasourceClassName;
	private String xaDatasourceClassName;
	private String className;
	/**
	 * Major and minor versions are separate ints, and both are 0 until set.
	 */
	private int majorVersion;
	private int minorVersion;
	private boolean jdbcCompliant;

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public void setDeploymentName(String deploymentName) {
		this.deploymentName = deploymentName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public void setModuleSlot(String moduleSlot) {
		this.moduleSlot = moduleSlot;
	}

	public void setDatasourceClassName(String datasourceClassName) {
		this.datasourceClassName = datasourceClassName;
	}

	public void setXaDatasourceClassName(String xaDatasourceClassName) {
		this.xaDatasourceClassName = xaDatasourceClassName;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	public void setJdbcCompliant(boolean jdbcCompliant) {
		this.jdbcCompliant = jdbcCompliant;
	}
}
