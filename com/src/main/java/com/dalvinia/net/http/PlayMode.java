/*
 * Playback modes, each carrying a legacy integer id plus four flags: whether playback is stepped,
 * whether the testcase may restart, and whether testcases with terminated or with unterminated
 * loops may loop. upgradePlayMode maps the old ids 1 to 4 to modes, and getOldPlayMode goes the
 * other way.
 */
package com.dalvinia.net.http;

public enum PlayMode
{
	SINGLE_URL(3, true, false, false, false),
	SINGLE_PAGE(2, true, false, false, false),
	TESTCASE_BREAK_LOOPS(1, false, false, false, false),
	TESTCASE_BREAK_UNTERMINATED_LOOP(-1, false, false, true, false),
	TESTCASE_ALL_LOOPS(-1, false, false, true, true),
	FOREVER(4, false, true, true, true);
	
	
	public static PlayMode upgradePlayMode(int old_play_mode)
	{
		switch (old_play_mode)
		{
			case 1:
				return TESTCASE_BREAK_LOOPS;
			case 2:
				return SINGLE_PAGE;
			case 3:
				return SINGLE_URL;
			case 4:
				return FOREVER;
			default:
				// Ids 0, -1 and anything above 4 land here, so the two loop modes holding -1 can
				// never be produced from an old id.
				throw new IllegalArgumentException("Unrecognized play mode: " + old_play_mode);
		}
	}
	
	
	private PlayMode(int legacy_id, boolean step_control, boolean restart_testcase, boolean terminated_loops, boolean unterminated_loops)
	{
		_legacy_id = legacy_id;
		_step_control = step_control;
		_restart_testcase = restart_testcase;
		_terminated_loops = terminated_loops;
		_unterminated_loops = unterminated_loops;
	}
	
	
	public int getOldPlayMode() throws UnsupportedOperationException
	{
		// TESTCASE_BREAK_UNTERMINATED_LOOP and TESTCASE_ALL_LOOPS both hold -1 and throw, so ids
		// round-trip only for the other four modes.
		if (_legacy_id < 0)
			throw new UnsupportedOperationException("no old mode id");
		return _legacy_id;
	}
	
	
	public boolean isStepControl()
	{
		return _step_control;
	}
	
	
	public boolean allowTestcaseRestart()
	{
		return _restart_testcase;
	}
	
	
	public boolean allowTestcaseLooping(boolean containsTerminatedLoops)
	{
		// For example, TESTCASE_BREAK_UNTERMINATED_LOOP returns true when the testcase contains
		// terminated loops and false otherwise.
		return (containsTerminatedLoops) ? _terminated_loops : _unterminated_loops;
	}
	
	
	private final boolean _step_control, _restart_testcase, _terminated_loops, _unterminated_loops;
	private final int _legacy_id;
	
	public static final PlayMode DEFAULT_MODE_LOADTESTING = FOREVER;
	public static final PlayMode DEFAULT_MODE_REPLAY_INTERACTIVE = TESTCASE_ALL_LOOPS;
	public static final PlayMode DEFAULT_MODE_REPLAY_NONINTERACTIVE = TESTCASE_BREAK_UNTERMINATED_LOOP;
}
