package com.dalvinia.realbrowsers.model.testsuite;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.List;

public class TestcaseGroup {

	/**
	 * Adds a whole repository as a group. Existing entries from the same repository that the new
	 * group covers are removed first, and an existing ALL entry makes this call a no-op.
	 */
	public void addAllTestcases( Repository repository, TestcaseGroupItem.GroupType type ) {

		// See if this repository has been previously added as an item, in that case we want to remove it!
		List<TestcaseGroupItem> to_remove = new ArrayList<TestcaseGroupItem>();
		for ( TestcaseGroupItem item : _items ) {
			// Repositories are compared by identity, not by equals().
			if ( item._repository == repository ) {

				if ( item._type == TestcaseGroupItem.GroupType.ALL ) {
					// Our all has all the specifics already covered
					return;
				} else if ( type == TestcaseGroupItem.GroupType.ALL ) {
					// We cover all the specifics!
					to_remove.add( item );
				} else if ( type == TestcaseGroupItem.GroupType.HTTP && ( item._testcase instanceof HTTPTestCase || item._type == type ) ) {
					// Duplicate and covered
					to_remove.add( item );
				} else if ( type == TestcaseGroupItem.GroupType.RB && ( item._testcase instanceof BrowserTestcase || item._type == type ) ) {
					// Duplicate and covered
					to_remove.add( item );
				}

			}
		}

		// Removal is deferred until after the loop, because removing during the for-each would
		// throw ConcurrentModificationException.
		_items.removeAll( to_remove );

		_items.add( new TestcaseGroupItem( repository, type ) );

	}

	/**
	 * Adds a single testcase unless it is already listed or is covered by a group for the same
	 * repository.
	 */
	public void addTestcase( Repository repository, ITestcase testcase ) {

		for ( TestcaseGroupItem item : _items ) {
			if ( item._repository == repository ) {

				if ( item._type == null ) {
					// Testcases are compared by identity, so an equal but distinct instance is
					// added again.
					if ( item._testcase == testcase ) {
						// Duplicate
						return;
					}
				} else {
					if ( item._type == TestcaseGroupItem.GroupType.ALL ) {
						// Our all has all the specifics already covered
						return;
					} else if ( item._type == TestcaseGroupItem.GroupType.HTTP && ( testcase instanceof HTTPTestCase ) ) {
						// Covered by our group
						return;
					} else if ( item._type == TestcaseGroupItem.GroupType.RB && ( testcase instanceof BrowserTestcase ) ) {
						// Covered by our group
						return;
					}
				}

			}
		}

		_items.add( new TestcaseGroupItem( repository, testcase ) );

	}

	/**
	 * Expands group entries into one item per testcase at call time, so the result reflects the
	 * repository's current lists. With ALL, browser testcases come before HTTP ones.
	 */
	public List<TestcaseGroupItem> getTestcases() {

		List<TestcaseGroupItem> results = new ArrayList<TestcaseGroupItem>();

		for ( TestcaseGroupItem item : _items ) {

			if ( item._testcase == null ) {
				// We're supposed to unpack this!
				if ( item._type == TestcaseGroupItem.GroupType.ALL || item._type == TestcaseGroupItem.GroupType.RB ) {
					for ( ITestcase b_tc : item._repository.getBrowserTestcaseList() ) {
						results.add( new TestcaseGroupItem( item._repository, b_tc ) );
					}
				}
				if ( item._type == TestcaseGroupItem.GroupType.ALL || item._type == TestcaseGroupItem.GroupType.HTTP ) {
					for ( ITestcase tc : item._repository.getTestcaseList() ) {
						results.add( new TestcaseGroupItem( item._repository, tc ) );
					}
				}
			} else {
				// An easy one!
				results.add( item );
			}

		}

		// The result can contain duplicates, for example when a single entry and a group from
		// different calls overlap.
		return results;

	}

	private List<TestcaseGroupItem> _items = new ArrayList<TestcaseGroupItem>();

}
