package com.dalvinia.net.http.auth;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Tracks the prompter, prompt state, and latest successful identity,
 * not restricted to a transaction.   This is a singleton class, even
 * if each playback has one identity database.
 *
 */
public class UiPromptAccess
{
	/** globally defined prompt access point for training and generation */
	public static final UiPromptAccess INSTANCE = new UiPromptAccess();

    public FixedIdentity getCachedIdentity(String realm)
    { return IdentitySupplier.lookupIdentity(realm, _cached_identities); }

    /** Returns the cached identity for the context's realm, or prompts for one.
        While a prompt is open, other threads wait for it to close, except the
        prompter's UI thread.
    */
    public FixedIdentity requestCredentials(InteractivePromptContext uiLink)
    { InteractiveCredentialsPrompt prompter;
      // Only one prompt is meant to be open at a time; other threads wait and then reuse the
      // identity it cached.
      synchronized(this)
      { while(_open_prompts>0)
        { FixedIdentity id = getCachedIdentity(uiLink._realm);
          if(id!=null)
        	return id;
          InteractiveCredentialsPrompt current = active_prompter;
          if(current==null)
            return null;
          // The prompter's own UI thread must not wait on itself, or it would deadlock.
          if(Thread.currentThread()==current.getUiThread())
        	break;
          try
          { wait();
          } catch(InterruptedException e)
          { return null;
          }
        }
        // check if a later open will provide a cached id for the realm once prompt is closed
        FixedIdentity id = getCachedIdentity(uiLink._realm);
        if(id!=null)
          return id;
        // assume that an interactive prompt is valid, even if another thread will unregister the prompter while we are waiting
        prompter = active_prompter;
        if(prompter==null)
          return null;
        // Incremented inside the lock and decremented in finally, so waiting threads are always
        // woken even if the prompt throws.
        _open_prompts++;
      }
      // open a prompt for the first of these requests
      try
      { FixedIdentity identity = uiLink.promptNow(prompter);
        if(identity!=null)
        { _cached_identities.put(uiLink._realm, identity);
          // Also stored under the null realm as a default for lookups without a realm.
          if(uiLink._realm!=null)
            _cached_identities.put(null, identity);
        }
        return identity;
      } finally
      { synchronized(this)
        { _open_prompts--;
          this.notifyAll();
        }
      }
    }

    /** sets an interactive credentials prompter for ALL authentication request
        processors that access this access point.
    */
    public synchronized void setInterativeCredentialPrompt(InteractiveCredentialsPrompt impl)
    {  active_prompter = impl; }

    private InteractiveCredentialsPrompt active_prompter = null;
    private int _open_prompts = 0;

    /** identity cach of the last identity entered for each REALM */
    private final Map<String, FixedIdentity> _cached_identities = Collections.synchronizedMap(new HashMap<String, FixedIdentity>());

// ************************** BEGIN: API for non-interactive identity providers ****************************************

    FixedIdentity peekCachedIdentity(String realm)
    { return _cached_identities.get(realm); }

    Identity updateCacheForRejectedIdentity(Identity rejected, String realm )
    { synchronized(_cached_identities)
      { // clear the realm's cached identity only if it is the one that was rejected
        FixedIdentity entered = _cached_identities.get(realm);
        // Identity comparison: a newer identity entered meanwhile is kept and returned instead of
        // being cleared.
        if(entered!=rejected)
          return entered;
        _cached_identities.remove(realm);
      }
      return rejected;
    }
}
