package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.Http;

/**
 * Contract for filters that rewrite part of an HTTP message during playback: mapFilter finds the
 * byte region, and resolveFilter produces the replacement bytes.
 */
public interface HttpFilter extends Actor, Cloneable
	{
	/** User filters are given this priority. */
	public static final int PRIORITY_USER = 10;
	
	/** Automatic filters are given this priority. */
	public static final int PRIORITY_AUTOMATIC = 50;
	
	/**
	* Proxification filters are those which translate URLs on-the-fly such
	* that the script can run against any server, not just the original.
	*/
	public static final int PRIORITY_PROXIFICATION = 70;
	
	/**
	* Priority of the filter responsible for the "Content-Length" header.
	*/
	public static final int PRIORITY_LENGTH = 90;
	
	/**
	 * Values returned by getMessageSegment; each filter target is counted within its own segment.
	 */
	public final static int SEGMENT_START_LINE = 0;
	public final static int SEGMENT_HEADER = 1;
	public final static int SEGMENT_BODY = 2;
	
	/** This filter uses a parameter to generate a value to replace the target field
	 *  at playback time.  This parameter is accessed via its ParamID. */
	public static final int DATA_SOURCE_PARAMETER = 1;
	
	/** This filter uses a variable to generate a value to replace the target field
	 * at playback time.  This variable is accessed via its name. */
	public static final int DATA_SOURCE_VARIABLE = 2;
	
	/** This filter adds or updates a cookie. */
	public static final int DATA_SOURCE_COOKIE = 3;
	
	/** Tag of the filter supplying the user name of a credential set. */
	public static final String USERNAME_FILTER_TAG = "USERNAME_FILTER"; //$NON-NLS-1$
	/** Tag of the filter supplying the password of a credential set. */
	public static final String PASSWORD_FILTER_TAG = "PASSWORD_FILTER"; //$NON-NLS-1$

	/** Tag of the authorization header filter. */
	public static final String TAG_AUTHORIZATION = "Authorization"; //$NON-NLS-1$
	
	/** Tag of the Dynatrace header filter. */
	public static final String DYNATRACE_TAG = "Dynatrace"; //$NON-NLS-1$

	/**
	 * Maps this filter onto the given message.
	 * @param httpMsg the HTTP message in question
	 * @return the region of the message covered by this filter, or null
	 */
	public FilterTarget mapFilter(HttpMessage httpMsg);

	/**
	 * Resolves the filter task.
	 *
	 * @param httpMsg : the HTTP message in question
	 * @param userState : the current user state
	 * @param networkContext : the current network context
	 * @param fmap : the filter map
	 * @param tgtData : the replaced data
	 * @param targetFilter : the target filter target
	 * @return
	 */
	public byte[] resolveFilter(HttpMessage httpMsg, final UserState userState,
				final NetworkContext networkContext, FilterMap fmap,
				FilterDataBuffer tgtData, FilterTarget targetFilter)
			throws OutOfDataError;

	/** Tells whether this filter uses the given data set.
	 * @param paramSet
	 * @return
	 */
	public boolean isUsing(DataSet paramSet);

	/**
	 * One of the PRIORITY_ constants, or a value given to a constructor; the order in which
	 * priorities are applied is set by code that is not in these classes.
	 */
	public int getPriority();

	@Override
	public void setTag(String tag);

	@Override
	public String getTag();
	
	/**
	 * Tells whether this filter carries the given tag.
	 * @param tag
	 * @return
	 */
	public boolean isTagged(String tag);

	/**
	 * Accessor for the prerequisite transaction ID.
	 * @return
	 */
	public int getPrerequisiteTransactionID();

	/**
	 * Mutator for the prerequisite transaction ID.
	 * @param id
	 */
	public void setPrerequisiteTransactionID(int id);
	
	/**
	 * Filters might be dealing with a variable, and their variable name can be
	 * exposed by the following method when this is the case.
	 * @return
	 */
	public String getVariableName();

	/**
	 * Declared here so that copies of a filter list can clone any filter through this interface.
	 */
	Object clone() throws CloneNotSupportedException;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public CharSequence getDescription();
	
	/**
	 * Tells what section of the HTTP message is covered by this filter.
	 * @return
	 */
	public int getMessageSegment();
	
	/**
	 * Converts this filter into a {@link DataSource}.
	 * 
	 * @param currServerReplyData Optional current server message.
	 * @param offsetInServerStream Offset within the server message.
	 * @param insuffDataFromServerStream Length within the server message.
	 * 
	 * @return DataSource providing the data of this filter.
	 */
	public DataSource<Http> convertToDataSource(final byte[] currServerReplyData,
					final int offsetInServerStream, 
					final int insuffDataFromServerStream);
	}
