/*
 * Bridges virtual-user events to a shared repeat controller: the constructor registers the
 * listener with the user, and each start or loop end spends one repeat through the controller.
 */
package com.aldelix.trainer.server;

import com.dalvinia.trainer.playback.BaseVUListener;
import com.dalvinia.trainer.playback.IVirtualUser;

class VURepeatListener extends BaseVUListener {

	public VURepeatListener( IVirtualUser vu, VURepeatController vrc ) {
		_vuser = vu;
		_controller = vrc;
		_vuser.addVUEventListener( this );
	}

	@Override
	public void started( ) {
		_controller.userStarted( _vuser );
	}

	@Override
	public void loopEnded( boolean looping_stopped ) {
		_controller.loopEnded( _vuser );
	}

	private IVirtualUser _vuser;
	private VURepeatController _controller;
}
