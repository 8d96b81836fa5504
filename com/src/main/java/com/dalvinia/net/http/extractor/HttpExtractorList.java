package com.dalvinia.net.http.extractor;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.net.http.actors.ActorList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.ObservableList;

/**
 * Keeps every extractor for a request plus an optional subset marked active; a null active array
 * means all are active.
 */
public final class HttpExtractorList implements ActorList<HttpExtractor>, Serializable
{
    public HttpExtractorList()
        {
        _extractors = new ArrayList<HttpExtractor>(3);
        }

    public HttpExtractorList(HttpExtractorList other)
        {
        // Copies the list of all extractors but not the active subset, so the copy starts with
        // every extractor active.
        _extractors = new ArrayList<>(other._extractors);
        }

    public synchronized void addExtractor(HttpExtractor the_new_extractor)
        {
        // Dependent extractors are appended and all others are put at the front, so dependent ones
        // run after the rest in list order.
        if (the_new_extractor.getPriority() == HttpExtractor.PRIORITY_DEPENDENT)
            {
            getObservableList().add(the_new_extractor);
            // The active array is only kept in step when a subset is set; while null it already
            // means "all", so no update is needed.
            if (_active_extractors != null)
                _active_extractors = ArrayUtils.addTo(_active_extractors
                    ,the_new_extractor);
            }
        else    
            {
            // Other extractors go in at index 0, so among them the newest added comes first.
            getObservableList().add(0, the_new_extractor);
            if (_active_extractors != null)
                _active_extractors = ArrayUtils.insert(_active_extractors
                    ,the_new_extractor, 0);
            }
        }

    @Override
    public void addActor(HttpExtractor the_new_extractor)
        {
        addExtractor(the_new_extractor);
        }

    public synchronized void removeExtractor(HttpExtractor extractor)
        {
        getObservableList().remove(extractor);
        if (_active_extractors != null)
            _active_extractors = ArrayUtils.removeFrom(_active_extractors
                ,extractor);
        }

    public synchronized HttpExtractor removeExtractor(final int i)
        {
        HttpExtractor extractor = (HttpExtractor)getObservableList().remove(i);
        if (_active_extractors != null)
            _active_extractors = ArrayUtils.removeFrom(_active_extractors
                ,extractor);
        return extractor;
        }

    @Override
    public void removeActor(final int i)
        {
        removeExtractor(i);
        }

    @Override
    public void removeActor(HttpExtractor extractor)
        {
        removeExtractor(extractor);
        }

    @Override
    public int size()
        {
        return _extractors.size();
        }

    public HttpExtractor getExtractor(final int i)
        {
        // Out-of-range indexes give null instead of throwing.
        return (i >= 0 && i < size()) ? _extractors.get(i)
                : null;
        }

    public HttpExtractor get(final int i)
        {
        return getExtractor(i);
        }
    
    @Override
    public synchronized void setActor(int i, HttpExtractor the_new_extractor)
        {
        if (the_new_extractor == null)
            throw new NullPointerException("extractor");
        // Edits go through the observable list so listeners see them; it wraps the same backing
        // list as _extractors.
        HttpExtractor extractor_out = (HttpExtractor)getObservableList().set(i, the_new_extractor);
        if (_active_extractors != null)
            {
            int index = ArrayUtils.indexOf(_active_extractors, extractor_out);
            if (index >= 0)
                {
                // The active array is cloned before changing it because getActiveExtractors hands
                // out this same array to callers.
                _active_extractors = _active_extractors.clone();
                _active_extractors[index] = the_new_extractor;
                }
            }
        }

    public ObservableList getObservableList()
        {
        // Built lazily because the field is transient and is null again after deserialization.
        if (_observable_list == null)
            _observable_list = new ObservableList(_extractors);
        return _observable_list;
        }

    @Override
    public String toString()
        {
        StringBuffer string_out = new StringBuffer();
        for (int iExtractor = 0; iExtractor < _extractors.size(); iExtractor++)
            {
            HttpExtractor extractor = getExtractor(iExtractor);
            string_out.append(extractor.toString()).append("\r\n");
            }
        return string_out.toString();
        }

    /**
     * Removes all extractors from this list.
     * @return The number of extractors that were removed.
     */
    public synchronized int removeAllExtractors()
        {
        // Clears the backing list directly, so observable-list listeners are not told about this
        // removal.
        int number_removed = _extractors.size();
        if (number_removed > 0)
            {
            _extractors.clear();
            // Resets the active subset to null, meaning all, since nothing it named remains.
            _active_extractors = null;
            }
        return number_removed;
        }

    /**
     * Returns true if the given extractor is currently in the set of
     * active extractors for this HTTP component.
     * @param extractor The extractor whose membership in the active set
     * is being tested.
     * @return true if the extractor is in the active set
     */
    public synchronized boolean isExtractorActive(HttpExtractor extractor)
        {
        return _active_extractors == null ? true
            : ArrayUtils.indexOf(_active_extractors, extractor) >=0;
        }

    /**
     * Return the set of active extractors.  The extractors in this set are
     * the ones which will be used during playback.
     * @return collection of active extractors
     */
    public synchronized HttpExtractor[] getActiveExtractors()
        {
        // Caches a snapshot of all extractors; add, remove and set keep it in step after that.
        if (_active_extractors == null)
            _active_extractors = _extractors.toArray(new HttpExtractor[_extractors.size()]);
        return _active_extractors;
        }

    /**
     * Sets the list of extractors that will be applied to responses for this
     * HTTP request.  Passing in null results in all extractors being active.
     *
     * @param active_extractors The extractors which defines the active set.
     * @throws NullPointerException if any member of <code>active_extractors</code>
     * is null.
     */
    public synchronized void setActiveExtractors(HttpExtractor[] active_extractors)
        {
        if (active_extractors != null)
            {
            // Rejects nulls up front so playback never meets a null active extractor; an empty
            // array is allowed and makes none active.
            int null_index = ArrayUtils.indexOf(active_extractors, null);
            if (null_index >= 0)
                throw new NullPointerException("null at index " + null_index);
            }
        _active_extractors = active_extractors;
        }

    /**
     * List of extractors run during every cycle of the scripted component's 
     * use.  A null value means that all the extractors are active.
     * @serial
     */
    private HttpExtractor[] _active_extractors = null;
    /**
     * List of all extractors that exist for this HTTP request.
     */
    private final List<HttpExtractor> _extractors;

    /** 
     * We expose the list to other components so that they may be notified
     * of any add or remove operations.
     */
    private transient ObservableList _observable_list = null;
    private static final long serialVersionUID = -4051659268016850889L;
    }
