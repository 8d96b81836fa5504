/*
 * Groups virtual users under one thread-group controller so they can be configured and halted
 * together. Users are added until the group is stopped, and the group-wide settings (file content
 * provider, repeat controllers) may only be set while the group is still empty. Stopping waits for
 * the group to finish within the default VU stop timeout, then interrupts each user or asks it to
 * stop. A forced halt can first log the state and stack of each user still running. The
 * synchronized methods share the group's lock over the user list and settings.
 */
package com.dalvinia.trainer.playback;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.VURepeatController;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.filing.FileContentProvider;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.util.threads.ThreadGroupController;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

public class VUGroup extends ThreadGroupController {
    public VUGroup() {
        // Each group takes the next number from the static counter, so the first group created is
        // named "Virtual User group 1".
        super(ThreadUtils.getWpiUtilsGroup(),
              "Virtual User group "+GROUP_ID.incrementAndGet());
        setWakeupWithInterrupt(true);
    }

    public synchronized void addVU(IVirtualUser vu) {
        if(isStopped()) {
            throw new IllegalStateException("Attempted to add user to stopped VUGroup");
        }
        _users.add(vu);
    }

    /** Return number of users in this group */
    public synchronized int size() {return _users.size();}

    @Override
    public synchronized void initiateStop() {
        if(DEBUG_HALTED_USER_STATES) {
            StringWriter sw=new StringWriter(2048);
            PrintWriter pw=new PrintWriter(sw);
            pw.println("VUGroup - halting active users");
            for (IVirtualUser vu : _users) {
                // Users already stopped are skipped, so only those still running when the halt
                // begins are dumped: state indented one level, stack two.
                if(vu.isStopped()) continue;
                vu.dumpState(pw,1);
                ThreadUtils.printStackTrace(vu.getStackTrace(),2,pw);
		    }
            Debug.log.out(sw.toString());
        }
        super.initiateStop();
    }

    protected void interruptThreads() {
        for (IVirtualUser user : _users) {
            // Plain virtual users are interrupted at once. A stepped browser user is first asked
            // to stop, and is interrupted only on a later call once it reports that it is already
            // stopping.
            if(user instanceof VirtualUser) {
                user.getThread().interrupt();
            } else if(user instanceof SteppedBrowserVirtualUser) {
                if(((SteppedBrowserVirtualUser)user).isStopping()) {
                    user.getThread().interrupt();
                } else {
                    ((SteppedBrowserVirtualUser)user).requestStop();
                }
            } else {
                Debug.log.out("VUGroup.interruptThreads() - unsupported VU type found:"+user.getClass().getSimpleName());
            }
    	}
    }

    public boolean stop() throws InterruptedException {
        // The result says whether the group finished within the timeout; interruptThreads runs
        // either way, so users still running after the wait are interrupted or asked to stop.
        boolean stopped=finish(SystemProperties.getInstance().getDefaultVUStopTimeout());
        interruptThreads();
        return stopped;
    }

    /**
     * Guards the initialization setters: they throw IllegalStateException once any user has been
     * added.
     */
    private void permitInitializationSetter() {
        if(!_users.isEmpty()) throw new IllegalStateException("Unable to update group with active users");
    }

    public synchronized void setFileContentProvider(FileContentProvider cp) {
        permitInitializationSetter();
        _file_content_provider=cp;
    }

    public synchronized FileContentProvider getFileContentProvider() {return _file_content_provider;}
    
    public synchronized void setRepeatControllers(VURepeatController[] rc) {
        permitInitializationSetter();
        _repeat_controllers=rc;
    }

    /**
     * The controller array is read under the lock but addUser is called outside it. bcid indexes
     * the array directly, so it must be between 0 and length-1; with no controllers set, the user
     * is left as is.
     */
    public void configureRepeatConroller(IVirtualUser user,int bcid) {
        VURepeatController c;
        synchronized(this) {
            c=null;
            if(_repeat_controllers!=null) c=_repeat_controllers[bcid];
        }
        if(c!=null) c.addUser(user);
    }

    public synchronized void applyUserContextPlayMode(PlayMode play_mode) {
        for (IVirtualUser user : _users) {
            // The context is fetched, changed and set back on the user, so the new play mode
            // reaches the user whether or not the getter hands out a copy.
            UserContext uc=user.getUserContext();
            uc.setPlayMode(play_mode);
            user.setUserContext(uc);
        }
    }

    /**
     * Nothing here removes users, so size counts stopped users too.
     */
    private final Collection<IVirtualUser> _users=new ArrayList<IVirtualUser>();
    private static final AtomicInteger GROUP_ID=new AtomicInteger();
    private FileContentProvider _file_content_provider=null;
    private VURepeatController[] _repeat_controllers=null;

    /** If true, then if this thread group is forced to halt, then the running VU's state is printed before halted */
	public static boolean DEBUG_HALTED_USER_STATES= DebugProperties.getDebugState("VUGroup.haltedUserStates");
}
