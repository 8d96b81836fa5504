/*
 * Shares a fixed budget of repeats among virtual users. Each listener added by addUser reports
 * starts and loop ends here, and each report spends one repeat under the lock; once spent, a
 * starting user is stopped and a looping user breaks its loops. Static helpers split a profile's
 * repeats per user.
 */
package com.aldelix.trainer.server;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.RunToCompletionConfiguration;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.trainer.playback.IVirtualUser;

import java.util.Iterator;
import java.util.ListIterator;

public class VURepeatController {

    private int _repeats_remaining;

    public VURepeatController( int max_repeats ) {
        _repeats_remaining = max_repeats;
    }

	public void addUser( IVirtualUser vu ) {
		new VURepeatListener( vu, this );
	}

	public static int[][] splitRepeats( int concurrency, LoadProfile load_profile ) {
		if ( !(load_profile.getTestDurationConfiguration() instanceof RunToCompletionConfiguration) ) {
			return( null );
		}
		// Indexed as split[user][entry]; each entry's repeats are spread so the first left_over
		// users get one extra. Example: 10 repeats over 3 users gives 4, 3, 3. A concurrency of 0
		// with any entry throws from the division.
		int[][] split = new int[concurrency][load_profile.getNumberEntries()];
		ListIterator li = load_profile.getEntries().listIterator();
		while ( li.hasNext() ) {
			LoadProfileEntry entry = (LoadProfileEntry)li.next();
			int max_repeats = entry.getMaximumRepeats();
			int base_repeats = max_repeats / concurrency;
			int left_over = max_repeats % concurrency;
			for ( int i = concurrency - 1; i >= 0; --i ) {
				int repeats = base_repeats;
				if ( i < left_over ) {
					++repeats;
				}
				// previousIndex after next is the index of the entry just read.
				split[i][li.previousIndex()] = repeats;
			}
		}
		return( split );
	}

	public static int getMinimumUserRequirement(int user_count, LoadProfile lp) {
		Iterator iterator = lp.getEntries().iterator();
		int minimum_user_value = 0;

		while (iterator.hasNext()) {
			LoadProfileEntry lpe = (LoadProfileEntry)(iterator.next());
			int maximum_repeats = lpe.getMaximumRepeats();
			// Example: entries of 2 and 10 repeats with 5 users give 2 + 5 = 7.
			minimum_user_value += Math.min(maximum_repeats, user_count);
		}
		return (minimum_user_value);
	}

	public static VURepeatController[] parseMaxRepeats( int[] maxRepeat ) {
		if ( maxRepeat == null ) {
			return( null );
		}
		VURepeatController[] repeat_ctrl_array = new VURepeatController[maxRepeat.length];
		for ( int i = maxRepeat.length - 1; i >= 0; --i ) {
			repeat_ctrl_array[i] = new VURepeatController( maxRepeat[i] );
		}
		return( repeat_ctrl_array );
	}

	protected void userStarted( IVirtualUser vu ) {
		boolean repeats_depleted;
		synchronized( this ) {
			repeats_depleted = _repeats_remaining <= 0;
			if ( !repeats_depleted ) {
				--_repeats_remaining;
			}
			if ( _debug_repeats ) {
				Debug.log.out( "VURepeatController.bcStarted() - repeats remaining = " + _repeats_remaining );
			}
		}
		// The VU is stopped outside the lock, so no controller lock is held while calling into it.
		if ( repeats_depleted ) {
			if ( _debug_repeats ) {
				Debug.log.out( "VURepeatController.bcStarted() - VU is starting, but should not be allowed to (repeats depleted)" );
			}
			vu.stop( );
		}
	}

	protected void loopEnded( IVirtualUser vu ) {
		boolean repeats_depleted;
		synchronized( this ) {
			repeats_depleted = _repeats_remaining <= 0;
			if ( !repeats_depleted ) {
				--_repeats_remaining;
			}
			if ( _debug_repeats ) {
				Debug.log.out( "VURepeatController.bcEnded() - repeats remaining = " + _repeats_remaining );
			}
		}

		// Example with a budget of 2: a start leaves 1, a loop end leaves 0, and the next loop end
		// breaks the loops.
		if ( repeats_depleted ) {
			if ( _debug_repeats ) {
				Debug.log.out( "VURepeatController.bcEnded() - stopping VU" );
			}
			vu.getUserContext().setPlayMode(PlayMode.TESTCASE_BREAK_LOOPS);
		}
	}

	protected static boolean _debug_repeats = com.aldelix.util.DebugProperties.getDebugState( "VURepeatController.status" );
}
