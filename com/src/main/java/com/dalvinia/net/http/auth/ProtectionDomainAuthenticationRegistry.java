/*
 * Maps URL folder prefixes to authentication state factories, so that a factory created for one
 * challenged URL is reused for later URLs under the same folder. createState resolves the URL
 * bytes and first rechecks for a registered domain whose scheme matches the challenge. Otherwise
 * it asks the base class for a new factory, cuts the URL back to its last folder and inserts a new
 * domain. The list is ordered so that getState's first-match scan reaches a nested folder before
 * any folder enclosing it. refreshRejectedState swaps a rejected factory out of every domain that
 * shares it.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class ProtectionDomainAuthenticationRegistry extends AuthenticationStateRegistry
{
	/**
	 * Read once from the debug properties; when true, lookups, reuse of an existing factory and
	 * new registrations are logged.
	 */
	public static boolean DEBUG_PROGRESS = DebugProperties.getDebugState("ProtectionDomainAuthentication.debug_progress");
	
	public ProtectionDomainAuthenticationRegistry(IdentitySupplier<?> identities)
	{ super(identities); }
	
	@Override public void reset()
	{ _domains.clear(); }

	/**
	 * Returns null before assembling the URL when no domain exists, so the data source is only
	 * resolved when a match is possible.
	 */
	@Override public AuthenticationStateFactory getState (DataSource urlRef, DataSourceAssembler source_assembler) throws OutOfDataError
	{ if(_domains.isEmpty())
		return null;
	  ByteBuffer[] url = DataSourceAssembler.getValue(source_assembler, urlRef);
	  return getState(url);
	}
	
	/**
	 * Linear scan that takes the first domain whose path prefixes the URL, so the result depends
	 * on list order; a null result means no domain covers the URL.
	 */
	private AuthenticationStateFactory getState(ByteBuffer[] url)
	{ AuthenticationStateFactory auth = null;
	  for(ProtectedDomain p : _domains)
		  if(p.isInDomain(url))
		  { auth = p._factory;
		    break;
		  }
	  if(DEBUG_PROGRESS)
		  Debug.log.out("ProtectionDomainAuthenticationRegistry - expect authentication for URL "+ByteBufferUtils.toString(url)+" "+auth);
	  return auth;
	}

	@Override public AuthenticationStateFactory createState(DataSource urlRef, DataSourceAssembler source_assembler, HttpResponse response, int auth_header_index) throws OutOfDataError
	{ ByteBuffer[] url = DataSourceAssembler.getValue(source_assembler, urlRef);
	  
	  AuthenticationStateFactory p = getState(url);

	  // are we sure that a separate thread hasn't just beaten us to the punch?
	  HeaderSet h = response.getHeaders();
	  // The challenge header value must start with the existing factory's scheme name, compared
	  // without case, so a "Basic ..." challenge reuses a Basic factory while a challenge in
	  // another scheme falls through and creates a new factory.
	  if(p!=null && ByteArrayUtils.startsWithIgnoreCase(h.peekBytes(), h.getHeaderValueStart(auth_header_index), p.getScheme().peekNameBytes()))
	  { if(DEBUG_PROGRESS)
		  Debug.log.out("ProtectionDomainAuthenticationRegistry.createState - discovered concurrently created authenticator for URL "+ByteBufferUtils.toString(url));
		return p;
	  }
	  // right!  go ahead and create a new protected zone
	  p = createState(response, auth_header_index);
	  // A null factory from the base class records no domain.
	  if(p==null)
		  return null;
	  // right!  now record our new protected zone
	  // turn the URL into an appropriate protected zone
	  reduceToLastFolder(url);
	  ProtectedDomain pd = new ProtectedDomain(ByteBufferUtils.toByteArray(url), p);
	  
	  // Drops every existing domain at or below the new path; an identical path counts as a
	  // subdomain and is replaced. It stops at the first domain that encloses the new one.
	  ListIterator<ProtectedDomain> it = _domains.listIterator();
	  while(it.hasNext())
	  { ProtectedDomain pd2 = it.next();
		if(pd2.isSubDomainOf(pd))
		  it.remove();
		else if(pd.isSubDomainOf(pd2))
		{ it.previous();
		  break;
		}
	  }
	  // If no enclosing domain was found, the cursor is at the end and the domain is appended.
	  it.add(pd);
	  if(DEBUG_PROGRESS)
		  Debug.log.out("ProtectionDomainAuthenticationRegistry.createState - registering new protected zone "+pd);
	  return p;
	}
	
	/** Search for '?' in the URL and if found, remove that and everything after
	 * it.
	 */
	private static void removeQuery(ByteBuffer[] url)
	{ int query = -1;

	  for(int i=0 ; i<url.length; i++)
	  { ByteBuffer bb = url[i];
	    if(query>=0)
	    	// once the '?' is found, truncate URL after the first query
	    	bb.limit(bb.position());
	    else
	    {   query = ByteBufferUtils.positionOf((byte)'?', bb);
	        if(query>=0)
	            bb.limit(query);
      }
    }
	}

	/** Remove a file component, by searching for the last '/' and remove
	 * everything after it.
	 */
	private static void reduceToLastFolder(ByteBuffer[] url)
	{ removeQuery(url);

	  for(int i=url.length-1 ; i>=0; i--)
	  { ByteBuffer bb = url[i];
	    int lastSlash = ByteBufferUtils.lastPositionOf((byte)'/', bb);
	    if(lastSlash >= 0)
	    { bb.limit(lastSlash+1);	// +1 to include the slash being found
	      break;
	    }
	  }
	}

	/**
	 * Builds the replacement factory from the identity supplier's answer to the rejection, in the
	 * same scheme as the rejected factory.
	 */
	@Override public AuthenticationStateFactory refreshRejectedState(AuthenticationStateFactory invalid_auth, HttpResponse server_response) throws OutOfDataError
	{ HttpAuthenticationScheme type = invalid_auth.getScheme();
	  AuthenticationStateFactory new_auth = createState(_identities.processRejectedIdentity(invalid_auth.getIdentity(), null, type, server_response), type);
	  
	  // swap the factories in ALL protected domains that use invalid_auth
	  ListIterator<ProtectedDomain> it = _domains.listIterator();
	  while(it.hasNext())
	  { ProtectedDomain p = it.next();
		// Factories are compared by reference, so only domains holding this exact instance are
		// changed; with no replacement, those domains are removed.
		if(p._factory!=invalid_auth)
		  continue;
	    if(new_auth==null)
	      it.remove();
	    else
		  it.set(new ProtectedDomain(p._protected_path, new_auth));
	  }
	  return new_auth;
	}

	/**
	 * Immutable pair of a path prefix and its factory; the fields are final, so a domain is
	 * replaced rather than changed.
	 */
	static class ProtectedDomain
	{ ProtectedDomain(byte[] p, AuthenticationStateFactory a)
	  { _protected_path = p; _factory = a; }
	  
	  final byte[] _protected_path;
	  final AuthenticationStateFactory _factory;
	  
	  public boolean isInDomain(ByteBuffer[] url)
	  { return ByteBufferUtils.startsWith(url, _protected_path); }
	  
	  /**
	   * Byte prefix test on the paths, so a domain with an equal path is a subdomain of the other.
	   */
	  public boolean isSubDomainOf(ProtectedDomain d)
	  { return ByteArrayUtils.startsWith(_protected_path, 0, d._protected_path);
	  }
	  
	  @Override public String toString()
	  { return new String(_protected_path)+": "+_factory; }
	}
	/**
	 * Ordered by insertion rules in createState; emptied by reset.
	 */
	private final List<ProtectedDomain> _domains = new ArrayList<ProtectedDomain>();
}
