package com.dalvinia.realbrowsers.model.testsuite;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;

/**
 * Exactly one of _type or _testcase is set, depending on which constructor was used.
 */
public class TestcaseGroupItem {

	public Repository _repository;

	public enum GroupType {
		ALL,
		RB,
		HTTP
	};

	/**
	 * A null value means this item names a single testcase.
	 */
	public GroupType _type; // Set when a group is being specified/used

	public ITestcase _testcase; // Null if a group is being specified/used

	public TestcaseGroupItem( Repository repository, GroupType type ) {
		_repository = repository;
		_type = type;
	}

	public TestcaseGroupItem( Repository repository, ITestcase testcase ) {
		_repository = repository;
		_testcase = testcase;
	}

}
