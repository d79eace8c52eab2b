/*
 * Holds connection-pool counters and timings for the datasource named in datasourceName, which is
 * the only field with a getter. Counts are ints and times are longs. All start at zero and are
 * stored exactly as set, with no check that totals, averages and maxima agree.
 */
package br.com.zalleto.instalador.vo;

public class PoolStatisticsVO {

	/**
	 * Null until set; it links these figures to a datasource.
	 */
	private String datasourceName;
	private int activeCount;
	private int availableCount;
	private int createdCount;
	private int destroyedCount;
	private int maxUsedCount;
	private int timedOut;
	/**
	 * Averages are stored as given and are not derived here from the totals and counts.
	 */
	private long averageBlockingTime;
	private long averageCreationTime;
	private long maxCreationTime;
	private long maxWaitTime;
	private long totalBlockingTime;
	private long totalCreationTime;

	public String getDatasourceName() {
		return datasourceName;
	}

	public void setDatasourceName(String datasourceName) {
		this.datasourceName = datasourceName;
	}

	public void setActiveCount(int activeCount) {
		this.activeCount = activeCount;
	}

	public void setAvailableCount(int availableCount) {
		this.availableCount = availableCount;
	}

	public void setCreatedCount(int createdCount) {
		this.createdCount = createdCount;
	}

	public void setDestroyedCount(int destroyedCount) {
		this.destroyedCount = destroyedCount;
	}

	public void setMaxUsedCount(int maxUsedCount) {
		this.maxUsedCount = maxUsedCount;
	}

	public void setTimedOut(int timedOut) {
		this.timedOut = timedOut;
	}

	public void setAverageBlockingTime(long averageBlockingTime) {
		this.averageBlockingTime = averageBlockingTime;
	}

	public void setAverageCreationTime(long averageCreationTime) {
		this.averageCreationTime = averageCreationTime;
	}

	public void setMaxCreationTime(long maxCreationTime) {
		this.maxCreationTime = maxCreationTime;
	}

	public void setMaxWaitTime(long maxWaitTime) {
		this.maxWaitTime = maxWaitTime;
	}

	public void setTotalBlockingTime(long totalBlockingTime) {
		this.totalBlockingTime = totalBlockingTime;
	}

	public void setTotalCreationTime(long totalCreationTime) {
		this.totalCreationTime = totalCreationTime;
	}
}
