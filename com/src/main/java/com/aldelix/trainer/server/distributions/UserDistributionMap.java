package com.aldelix.trainer.server.distributions;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Number of users per engine and test case. The map itself is not synchronized; holders that
 * share it lock around it (see {@link LiveUserDistributionMap}).
 */
public class UserDistributionMap {
    /**
     * Indexed [engine][test case]. toString turns this around to print one line per test case.
     */
    private final int[][] _users;
    private final int _num_engines;
    private final int _num_cases;
    private final List<TestcaseIndex> _testcase_indices;

    /**
     * Creates a map without users.
     */
    public UserDistributionMap(int num_engines, int num_cases) {
        // Zero is allowed: such a map has no cells and all its totals are 0.
        if (num_engines < 0 || num_cases < 0) {
            throw new IllegalArgumentException(num_engines + " engines, " + num_cases + " test cases");
        }
        _num_engines = num_engines;
        _num_cases = num_cases;
        _users = new int[num_engines][num_cases];
        // Built once, so every call to getTestcaseIndices returns the same unmodifiable list.
        List<TestcaseIndex> indices = new ArrayList<TestcaseIndex>(num_cases);
        for (int c = 0; c < num_cases; c++) {
            indices.add(new TestcaseIndex(c));
        }
        _testcase_indices = Collections.unmodifiableList(indices);
    }

    public int getNumEngines() {
        return _num_engines;
    }

    public int getNumCases() {
        return _num_cases;
    }

    /**
     * @return the test case indices 0 .. getNumCases()-1, in order
     */
    public List<TestcaseIndex> getTestcaseIndices() {
        return _testcase_indices;
    }

    public int getUsers(EngineIndex engine, TestcaseIndex testcase) {
        // An index outside the map's dimensions throws ArrayIndexOutOfBoundsException.
        return _users[engine.i][testcase.i];
    }

    public int getUsers(EngineAndTestcaseIndex index) {
        return getUsers(index._engine, index._testcase);
    }

    /**
     * @return the users of all test cases on the engine
     */
    public int getEngineUsers(EngineIndex engine) {
        int total = 0;
        for (int users : _users[engine.i]) {
            total += users;
        }
        return total;
    }

    /**
     * @return the users of the test case on all engines
     */
    public int getTestcaseUsers(TestcaseIndex testcase) {
        int total = 0;
        for (int e = 0; e < _num_engines; e++) {
            total += _users[e][testcase.i];
        }
        return total;
    }

    public int getTotalUsers() {
        int total = 0;
        for (int e = 0; e < _num_engines; e++) {
            for (int c = 0; c < _num_cases; c++) {
                total += _users[e][c];
            }
        }
        return total;
    }

    /**
     * Adds (or with a negative count removes) users of one test case on one engine.
     */
    public void addUsers(int users, EngineIndex engine, TestcaseIndex testcase) {
        // The count is not checked against the cell's current value.
        _users[engine.i][testcase.i] += users;
    }

    public void addUsers(int users, EngineAndTestcaseIndex index) {
        addUsers(users, index._engine, index._testcase);
    }

    /**
     * Adds the users of every cell of the given map to this one.
     *
     * @throws IllegalArgumentException if the maps differ in their numbers of engines or test cases
     */
    public void addUsers(UserDistributionMap users) throws IllegalArgumentException {
        // Checked before any cell changes, so a mismatch leaves this map as it was.
        checkSameDimensions(users);
        for (int e = 0; e < _num_engines; e++) {
            for (int c = 0; c < _num_cases; c++) {
                _users[e][c] += users._users[e][c];
            }
        }
    }

    /**
     * Replaces the users of every cell by those of the given map.
     *
     * @throws IllegalArgumentException if the maps differ in their numbers of engines or test cases
     */
    public void setUserDistribution(UserDistributionMap users) throws IllegalArgumentException {
        checkSameDimensions(users);
        for (int e = 0; e < _num_engines; e++) {
            // Copies values row by row into this map's own arrays. Later changes to the source do
            // not show here.
            System.arraycopy(users._users[e], 0, _users[e], 0, _num_cases);
        }
    }

    private void checkSameDimensions(UserDistributionMap other) {
        if (other._num_engines != _num_engines || other._num_cases != _num_cases) {
            throw new IllegalArgumentException(other._num_engines + "x" + other._num_cases
                    + " != " + _num_engines + "x" + _num_cases);
        }
    }

    /**
     * @return a table with one line per test case and one column per engine
     */
    @Override
    public String toString() {
        return toString(null);
    }

    /**
     * @param testcases the test cases in index order, to name the lines; null to number them
     * @return a table with one line per test case and one column per engine
     */
    public String toString(ITestcase[] testcases) {
        StringBuilder text = new StringBuilder();
        text.append("testcase");
        for (int e = 0; e < _num_engines; e++) {
            text.append("\tengine ").append(e);
        }
        // Columns are separated by tabs and lines end with CRLF.
        text.append("\ttotal\r\n");
        for (int c = 0; c < _num_cases; c++) {
            // A null or short array, or a null entry, falls back to the test case number.
            if (testcases != null && c < testcases.length && testcases[c] != null) {
                text.append(testcases[c].getName());
            } else {
                text.append(c);
            }
            for (int e = 0; e < _num_engines; e++) {
                text.append('\t').append(_users[e][c]);
            }
            // Each line ends with its test case total, and the last line holds the engine totals.
            // E.g. 2 engines, 1 test case with 3 and 4 users: "0\t3\t4\t7", then "total\t3\t4\t7".
            text.append('\t').append(getTestcaseUsers(new TestcaseIndex(c))).append("\r\n");
        }
        text.append("total");
        for (int e = 0; e < _num_engines; e++) {
            text.append('\t').append(getEngineUsers(new EngineIndex(e)));
        }
        text.append('\t').append(getTotalUsers()).append("\r\n");
        return text.toString();
    }
}
