package com.dalvinia.trainer.playback;

/**
 * Simple wrapper around the internal IOChannelRunner that this virtual VU uses.
 * When this wrapper's run method returns, the parent VU is stopped.
 * 
 */
class UserIORunner extends SchedulableIORunner {
	/**
	 * Constructor
	 * @param vu the VU using this class
	 */
	public UserIORunner(VirtualUser vu) {
		super(vu._user_group._threads); // run in the thread group of the VU's user group
		_user = vu;
	}

	/**
	 * Returns true if the user group of the VU associated with this class has been stopped,
	 * or if the base runner is ready to shut down.
	 * @return true if this runner is ready to shut down.
	 */
	@Override
	protected boolean shutdownReady() {
		// also check the parent's state to guarantee the shutdown of this user.
		return _user._user_group.isStopped() || super.shutdownReady();
	}

	/**
	 * Runs this class in its own thread
	 */
	public void run() {
		// The finally block stops the user even if the IO loop throws. The runner's own stop runs
		// only after a normal return.
		try {
			super.run(); // run the IO operations in this thread
			stop(); // if we are done, then we need to ensure shutdown
		} finally {
			_user.stop(); // then shutdown the user
		}
	}
	
	private final VirtualUser _user; // the VU using this class.
}
