package com.aldelix.net;

/**
 * What a testcase tells its pages about how it is played, for estimates made per page.
 */
public interface HTTPTestCaseHints
{
	/**
	 * @return true once the testcase has been configured for replay
	 */
	public boolean testcaseHasBeenConfigured();

	/**
	 * @return the number of connections a user opens to each host
	 */
	public int numberOfConcurrentConnections();
}
