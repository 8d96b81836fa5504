package com.dalvinia.net.http;

import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.dalvinia.trainer.playback.ReplayContext;

/**
 * The settings one virtual user plays with: its network context, how it replays (interactively
 * or unattended, and in which play mode), its pacing and its replay context.
 */
public class UserContext
{
	/**
	 * The play mode starts as the default for the replay mode: the interactive replay mode for an
	 * interactive user, the load testing mode otherwise.
	 */
	public UserContext(NetworkContext network_context, ReplayMode replay_mode)
	{
		// The network context and replay mode are fixed for the life of the user; only the play
		// mode and the pacing settings change.
		if (network_context == null)
			throw new NullPointerException("network context");
		if (replay_mode == null)
			throw new NullPointerException("replay mode");
		_network_context = network_context;
		_replay_mode = replay_mode;
		_play_mode = (replay_mode == ReplayMode.INTERACTIVE) ? PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE : PlayMode.DEFAULT_MODE_LOADTESTING;
	}


	public NetworkContext getNetworkContext()
	{
		return _network_context;
	}


	public ReplayMode getReplayMode()
	{
		return _replay_mode;
	}


	public PlayMode getPlayMode()
	{
		return _play_mode;
	}


	/**
	 * Null is refused so that getPlayMode never returns null.
	 */
	public void setPlayMode(PlayMode play_mode)
	{
		if (play_mode == null)
			throw new NullPointerException("play mode");
		_play_mode = play_mode;
	}


	public ReplayContext getReplayContext()
	{
		return _replay_context;
	}


	public void setReplayContext(ReplayContext replay_context)
	{
		_replay_context = replay_context;
	}


	/**
	 * @return the delay between repeats of the testcase, in milliseconds
	 */
	public int getBcRepeatDelay()
	{
		return _bc_repeat_delay_ms;
	}


	public void setBcRepeatDelay(int delay_ms)
	{
		_bc_repeat_delay_ms = delay_ms;
	}


	public int getParallelMode()
	{
		return _parallel_mode;
	}


	public void setParallelMode(int parallel_mode)
	{
		_parallel_mode = parallel_mode;
	}


	public ThinkTimeGenerator getThinkTimeGenerator()
	{
		return _think_time_generator;
	}


	public void setThinkTimeGenerator(ThinkTimeGenerator generator)
	{
		_think_time_generator = generator;
	}


	/**
	 * @return true when the user's hostname cache is to be emptied before each repeat of the
	 *         testcase
	 */
	public boolean getResetHostnameCacheOnBcRepeat()
	{
		return _reset_hostname_cache_on_bc_repeat;
	}


	public void setResetHostnameCacheOnBcRepeat(boolean reset)
	{
		_reset_hostname_cache_on_bc_repeat = reset;
	}


	public boolean getDynamicRedirectSupport()
	{
		return _dynamic_redirect_support;
	}


	public void setDynamicRedirectSupport(boolean enabled)
	{
		_dynamic_redirect_support = enabled;
	}


	private final NetworkContext _network_context;
	private final ReplayMode _replay_mode;
	private PlayMode _play_mode;
	/**
	 * Unlike the play mode, the replay context and the think-time generator may be set to null.
	 */
	private ReplayContext _replay_context = null;
	private int _bc_repeat_delay_ms = 0;
	private int _parallel_mode = 0;
	/**
	 * Each context starts with the default generator until another is set.
	 */
	private ThinkTimeGenerator _think_time_generator = ThinkTimeGenerator.getDefaultGenerator();
	/**
	 * Both features are off until set.
	 */
	private boolean _reset_hostname_cache_on_bc_repeat = false;
	private boolean _dynamic_redirect_support = false;
}
