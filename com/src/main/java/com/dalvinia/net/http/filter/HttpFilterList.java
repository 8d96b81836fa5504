package com.dalvinia.net.http.filter;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.util.Coordinates1D;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Maintains a list of filters. */
public class HttpFilterList implements ActorList<HttpFilter>, Serializable
	{
	/**
	 * The list is always created non-null; the null checks in size and isEmpty only matter for
	 * instances restored from older serialized data.
	 */
	private HttpFilterList ()
		{
		_filters = new ArrayList <HttpFilter> ();
		}

	/**
	 * Creates a list without a parent transaction to notify on changes.
	 * @return the new list
	 */
	public static HttpFilterList createParentlessList()
		{
		return new HttpFilterList ();
		}

	/**
	 * Adding to or removing from this list keeps the transaction's filter map up to date.
	 */
	public HttpFilterList (HttpTransaction parentTxn)
		{
		this ();
		_parent_txn = parentTxn;
		}

	/**
	 * Makes a copy by cloning each filter. A filter that cannot be cloned is logged and left out,
	 * so the copy may be shorter than the source.
	 */
	public HttpFilterList (HttpTransaction parentTxn, HttpFilterList src)
		{
		this (parentTxn);
		int n = src.size ();
		for (int c1 = 0; c1 < n; c1++)
			{
			try
				{
				addFilter ((HttpFilter) src.getFilter (c1).clone ());
				}
			catch (CloneNotSupportedException x)
				{
				Debug.log.out("HttpFilterList.HttpFilterList()", x);
				}
			}
		}

  	/**
  	 * A shallow copy: the filters themselves are shared with the source, and so is the parent
  	 * transaction.
  	 */
  	public HttpFilterList(final HttpFilterList copy)
  		{
  		_filters = new ArrayList <HttpFilter> (copy._filters);
  		_parent_txn = copy._parent_txn;
  		}

	/**
	 * Removes all filters from this list.
	 * @return the number of filters removed
	 */
	public int removeAllFilters ()
		{
		int nr_filters = _filters.size ();
		if (nr_filters > 0)
			{
			_filters.clear();
			// The map is reset only when something was actually removed, so clearing an empty list
			// costs nothing.
			dataUpdated ();
			}
		return nr_filters;
		}

	/**
	 * Adds a filter to the list.  The newly added filter is also introduced to
	 * the parent transaction's filter map.
	 * @param filter
	 */
	public void addFilter (HttpFilter filter)
		{
		// ArrayList.add always returns true, so this early return never happens for the current
		// list type.
		if (!_filters.add (filter))
			{
			return;
			}
		// Without a parent transaction there is no filter map to update
		if (_parent_txn==null)
			return;

		// If the filter map cannot take the filter, it is reset instead
		try
			{
			// peekFilterMap may return null when no map has been built yet; the map is then built
			// later with this filter included.
			FilterMap fltMap = _parent_txn.peekFilterMap();
			if (fltMap!=null)
				fltMap.addTarget (filter);
			}
		catch (InvalidFilterConfiguration x)
			{
			_parent_txn.resetFilterMap();
			}
		}

	/**
	 * {@inheritDoc}
	 * <br/>Delegates to {@link #addFilter(HttpFilter)}.
	 */
	@Override
	public void addActor(HttpFilter filter)
		{
		addFilter (filter);
		}

	/**
	 * Bulk adds reset the map rather than updating it one target at a time.
	 */
	public void addFilters(Collection <HttpFilter> filterList)
		{
		if (_filters.addAll (filterList))
			{
			dataUpdated();
			}
		}

	/**
	 * Adds all filters of the given filter list.
	 * @param filterList its filters are added to this list.
	 */
	public void addFilters(HttpFilterList filterList)
		{
		addFilters (filterList._filters);
		}

	private void dataUpdated()
		{
		if (_parent_txn != null)
			_parent_txn.resetFilterMap();
		}

	/**
	 * Removes the filter from its parent list and also from the parent
	 * transaction's filter map.
	 * @param filter
	 */
	public void removeFilter (HttpFilter filter)
		{
		if (_filters.remove(filter))
			{
			if (_parent_txn!=null)
				{
				FilterMap fltMap = _parent_txn.peekFilterMap();
				if (fltMap!=null)
					{
					// If the target cannot be removed from the map, the map is rebuilt so that it
					// never keeps a removed filter.
					if (fltMap.removeTarget(filter)==false)
						_parent_txn.resetFilterMap();
					}
				}
			}
		}

	/**
	 * Removes the object from this list.
	 * @param filterIdx
	 * @see {@link java.util.AbstractList#remove(int)}
	 */
	public void removeFilter (int filterIdx)
		{
		// An index out of range throws IndexOutOfBoundsException; getFilter returns null in that
		// case instead.
		HttpFilter oldFilter = _filters.remove (filterIdx);
		if (oldFilter!=null && _parent_txn!=null)
			{
			FilterMap fltMap = _parent_txn.peekFilterMap();
			if (fltMap!=null)
				{
				if (fltMap.removeTarget(oldFilter)==false)
					_parent_txn.resetFilterMap();
				}
			}
		}

	/**
	 * {@inheritDoc}
	 * <br/>Delegates to {@link #removeFilter(int)}.
	 */
	@Override
	public void removeActor(int filterIdx)
		{
		removeFilter(filterIdx);
		}

	/**
	 * {@inheritDoc}
	 * <br/>Delegates to {@link #removeFilter(HttpFilter)}.
	 */
	@Override
	public void removeActor(HttpFilter filter)
		{
		removeFilter(filter);
		}

	/**
	 * Calls {@link List#size()}
	 * {@inheritDoc}
	 */
	@Override
	public int size()
		{
		return _filters==null ? 0 : _filters.size();
		}

	public boolean isEmpty()
		{
		return _filters==null || _filters.isEmpty();
		}

/**
 * Calls AbstractList.get(int).
 * @param nth index of the filter
 * @return the filter, or null if the index is out of range
 */
	public HttpFilter getFilter (int nth)
		{
		// Returns null rather than throwing for an index out of range.
		if (nth<0 || nth>=size())
			return null;
		return _filters.get (nth);
		}

	/**
	 * {@inheritDoc}
	 * <br/>Simply returns the value produced by {@link #getFilter(int)}.
	 */
	@Override
	public HttpFilter get(int index)
		{
		return getFilter(index);
		}

	/**
	 * Finds the UrlQueryParameterFilter by the index of the corresponding
	 * query parameter.
	 * @param nth
	 * @return
	 */
	public UrlQueryParameterFilter findUrlQueryParameterFilter (int nth)
		{
		for (int i = 0; i < _filters.size(); i++)
			{
			HttpFilter filter = _filters.get(i);
			if (!(filter instanceof UrlQueryParameterFilter))
				continue;
			UrlQueryParameterFilter qpf = (UrlQueryParameterFilter) filter;
			if (qpf.getParameterIndex() == nth)
				return qpf;
			}
		return null;
		}

	public UrlQueryParameterNameFilter findUrlQueryParameterNameFilter (int nth)
		{
		for (int i = 0; i < _filters.size(); i++)
			{
			HttpFilter filter = _filters.get(i);
			if (!(filter instanceof UrlQueryParameterNameFilter))
				continue;
			UrlQueryParameterNameFilter qpnf = (UrlQueryParameterNameFilter) filter;
			if (qpnf.getParameterIndex() == nth)
				return qpnf;
			}
		return null;
		}

	public UrlPathSegmentFilter findUrlPathSegmentFilter (int nth)
		{
		for (int i = 0; i < _filters.size(); i++)
			{
			HttpFilter filter = _filters.get(i);
			if (!(filter instanceof UrlPathSegmentFilter))
				continue;
			UrlPathSegmentFilter psf = (UrlPathSegmentFilter) filter;
			if (psf.getPathSegment() == nth)
				return psf;
			}
		return null;
		}

	public HeaderValueFilter findHeaderValueFilter (int nth)
		{
		for (int i = 0; i < _filters.size(); i++)
			{
			HttpFilter filter = _filters.get(i);
			if (!(filter instanceof HeaderValueFilter))
				continue;
			HeaderValueFilter hvf = (HeaderValueFilter) filter;
			if (hvf.getHeaderIndex() == nth)
				return hvf;
			}
		return null;
		}

	public HeaderValueConstantFilter findHeaderValueConstantFilter (HeaderID hdrid)
		{
		for (int i = 0; i < _filters.size(); i++)
			{
			HttpFilter filter = _filters.get(i);
			if (!(filter instanceof HeaderValueConstantFilter))
				continue;
			HeaderValueConstantFilter hvcf = (HeaderValueConstantFilter) filter;
			if (hdrid.equals (hvcf.getHeaderID()))
				return hvcf;
			}
		return null;
		}

	public AuthorizationHeaderFilter findAuthorizationHeaderFilter ()
		{
		for (int i = 0; i < _filters.size(); i++)
			{
			HttpFilter filter = _filters.get(i);
			if (!(filter instanceof AuthorizationHeaderFilter))
				continue;
			return (AuthorizationHeaderFilter) filter;
			}
		return null;
		}
	
	public AddDynatraceHeaderFilter findDynatraceHeaderFilter ()
		{
		for (int i = 0; i < _filters.size(); i++)
			{
			HttpFilter filter = _filters.get(i);
			if (!(filter instanceof AddDynatraceHeaderFilter))
				continue;
			return (AddDynatraceHeaderFilter)filter;
			}
		return null;
		}

	public FormFieldFilter findFormFieldFilter (int fieldIdx)
		{
		for (int i = 0; i < _filters.size(); i++)
			{
			HttpFilter filter = _filters.get(i);
			if (!(filter instanceof FormFieldFilter))
				continue;
			FormFieldFilter hff = (FormFieldFilter) filter;
			if (hff.getFieldIndex() == fieldIdx)
				return hff;
			}
		return null;
		}

	public FormFileUploadFilter findFormFieldFileUploadFilter (int fieldIdx)
		{
		for (int i = 0; i < _filters.size(); i++)
			{
			HttpFilter filter = _filters.get(i);
			if (!(filter instanceof FormFileUploadFilter))
				continue;
			FormFileUploadFilter ffuf = (FormFileUploadFilter) filter;
			if (ffuf.getFieldIndex() == fieldIdx)
				return ffuf;
			}
		return null;
		}

	public FormFileUploadNameFilter findFormFieldFileUploadNameFilter (int fieldIdx)
		{
		for (int i = 0; i < _filters.size(); i++)
			{
			HttpFilter filter = _filters.get(i);
			if (!(filter instanceof FormFileUploadNameFilter))
				continue;
			FormFileUploadNameFilter ffunf = (FormFileUploadNameFilter) filter;
			if (ffunf.getFieldIndex() == fieldIdx)
				return ffunf;
			}
		return null;
		}

	public FormFieldnameFilter findFormFieldnameFilter (int fieldIdx)
		{
		for (int i = 0; i < _filters.size(); i++)
			{
			HttpFilter filter = _filters.get(i);
			if (!(filter instanceof FormFieldnameFilter))
				continue;
			FormFieldnameFilter hfnf = (FormFieldnameFilter) filter;
			if (hfnf.getFieldIndex() == fieldIdx)
				return hfnf;
			}
		return null;
		}

	/**
	 * Does the same search as findFormFieldFileUploadNameFilter.
	 */
	public FormFileUploadNameFilter findFormFileUploadNameFilter (int fieldIdx)
		{
		for (int i = 0; i < _filters.size(); i++)
			{
			HttpFilter filter = _filters.get(i);
			if (!(filter instanceof FormFileUploadNameFilter))
				continue;
			FormFileUploadNameFilter hfufnf = (FormFileUploadNameFilter) filter;
			if (hfufnf.getFieldIndex() == fieldIdx)
				return hfufnf;
			}
		return null;
		}

	/**
	 * This method finds which filters in this list would affect the message
	 * portion denoted by its offset and length.
	 * <br/>Please note that {@link BaseFilter#validateMessageSegment(int)} is
	 * called to determine whether or not the requested segment is legal.
	 * @param httpTxn Transaction whose HttpFilterList should be searched.
	 * @param offset
	 * @param length
	 * @param msg_segment
	 * @return
	 */
	public static Collection<HttpFilter>findFiltersAffectingRange(
			final HttpTransaction httpTxn, final int offset, final int length,
			final int msg_segment)
		{
		// Rejects an unknown segment before any work is done.
		BaseFilter.validateMessageSegment(msg_segment);

		/* Try to get filter targets from filter map first... */
		FilterTarget fte[];
		try
			{
			fte = httpTxn.getFilterMap().getFilterTargets(msg_segment);
			}
		/* ...otherwise map each filter of the matching segment directly */
		catch (InvalidFilterConfiguration e)
			{
			// If the filter map cannot be built, the filters of this segment are mapped one by
			// one. This gives no conflict checking, and the list may contain null targets.
			HttpFilterList filters = httpTxn.getFilters();
			int nr_filters = filters.size();

			final List <FilterTarget> ft_list = new ArrayList <FilterTarget> (nr_filters);
			for (int c1 = 0; c1 < nr_filters; c1++)
				{
				HttpFilter f = filters.getFilter(c1);
				if (f.getMessageSegment() == msg_segment)
					ft_list.add(f.mapFilter(httpTxn.getRequest()));
				}

			fte = ft_list.toArray(new FilterTarget[ft_list.size()]);
			}

		Collection <HttpFilter> rv = null;
		if (fte != null)
			{
			for (int ft_idx = 0; ft_idx < fte.length; ft_idx++)
				{
				FilterTarget ft = fte[ft_idx];
				// mapFilter returns null for filters that do not apply to this message.
				if (ft==null)
					continue;
				if (Coordinates1D.doRangesOverlap(
						ft._offset, ft._length, offset, length))
					{
					if (rv == null)
						rv = new ArrayList <HttpFilter> (fte.length - ft_idx);
					rv.add(ft._filter);
					}
				}
			}
		if (rv == null)
			rv = Collections.emptyList();
		return rv;
		}

	@Override
	public synchronized void setActor(int idx, HttpFilter filter)
		{
		// The map is reset only when a different object is stored at that position.
		if (_filters.set(idx, filter) != filter)
			dataUpdated();
		}

	@Override
	public String toString()
		{
		StringBuffer buf = new StringBuffer ();
		for (int c1 = 0; c1 < _filters.size (); c1++)
			{
			buf.append (getFilter (c1).toString());
			buf.append ("\r\n");
			}
		return buf.toString();
		}

	/**
	 * Gets the transaction to which this list belongs.  This method may return
	 * a null value if the list has no parent.
	 * @return
	 */
	public HttpTransaction getParent()
		{
		return _parent_txn;
		}

	/**
	 * Removes all specified filters from this list, notifying the parent at
	 * least once if any removal actually occurs.
	 * @param certainFilters
	 */
	public void removeAll(Collection<HttpFilter> certainFilters)
		{
		if (_filters.removeAll(certainFilters))
			dataUpdated();
		}

	/** list of filters */
	private List <HttpFilter> _filters;

	/** the parent transaction */
	private HttpTransaction _parent_txn = null;

	/** serial version UID */
	static final long serialVersionUID = -3160341120082006267L;
	}
