package com.aldelix.trainer.model;

import com.aldelix.model.CompositeEvent;
import com.aldelix.model.iComposite;
import com.aldelix.model.iCompositeListener;
import com.aldelix.model.iElement;
import com.aldelix.model.iElementListener;
import com.aldelix.util.Debug;
import com.aldelix.util.FastVector;
import com.aldelix.util.TimeSeries;
import com.aldelix.util.TimeSeriesEnumeration;
import com.aldelix.util.Timed;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;

/**
 * <p>Class to supply statistics information for a timed test period.</p>
 *
 * Can also be grouped under another TDS.
 */
@Deprecated
public class TimedDataSource extends TimeSeries implements Serializable, iComposite, iElement
{
    //Constructors
    public TimedDataSource(String name)
    {
        super();
        setName(name);
    }

    //iComposite
    public Enumeration getChildren()
    {
        return _vecChildren.elements();
    }

    public iComposite childAt(int index)
    {
        return (iComposite) _vecChildren.elementAt(index);
    }

    public int indexOf(iComposite child)
    {
        return _vecChildren.indexOf(child);
    }

    /**
     * Returns the offset of this data source in the TimeSeries.  When data is
     * merged, this offset is used to figure out where a sample should be stored,
     * either by adding new samples to the Vector, or merging into existing samples.
     */
    public int getOffset()
    {
        return _offset;
    }

    /**
     * Add a composite to this data
     *
     * @param oComposite the child to add
     */
    public void add(iComposite oComposite)
    {
        _vecChildren.addElement(oComposite);
        CompositeEvent event = new CompositeEvent(this, oComposite, 1);
        notifyListeners(event);
    }

    public void add(iComposite oComposite, int iIndex)
    {
        _vecChildren.insertElementAt(oComposite, iIndex);
        CompositeEvent event = new CompositeEvent(this, oComposite, 1);
        notifyListeners(event);
    }

    public int getCompositeSize()
    {
        return _vecChildren.size();
    }

    public void remove(iComposite oComposite)
    {
        _vecChildren.removeElement(oComposite);
        CompositeEvent event = new CompositeEvent(this, oComposite, 2);
        notifyListeners(event);
    }

    /**
     * Planned duration, data resolution, start, stop and clearData are all pushed down to every
     * child. Children must be TimedDataSources.
     */
    public void setPlannedDuration(long time)
    {
        super.setPlannedDuration(time);
        Enumeration enumeration = getChildren();
        while (enumeration.hasMoreElements())
            ((TimedDataSource) enumeration.nextElement()).setPlannedDuration(time);
    }

    public int getDataResolution()
    {
        return _iDataResolution;
    }

    public void setDataResolution(int iDataResolution)
    {
        _iDataResolution = iDataResolution;
        for( int i=0; i<_vecChildren.size(); i++ )
        {
            TimedDataSource mTDS = (TimedDataSource)_vecChildren.elementAt(i);
            mTDS.setDataResolution(iDataResolution);
        }
    }

    /**
     * Clone the data source and all children
     */
    public Object clone() throws CloneNotSupportedException
    {
        // The children are deep-copied, but the listener list is a new vector holding the same
        // listener objects.
        TimedDataSource clone = (TimedDataSource) super.clone();
        clone._vecChildren = new FastVector(_vecChildren.size());
        for (int i = 0; i < _vecChildren.size(); i++)
        {
            TimedDataSource tds = (TimedDataSource) _vecChildren.elementAt(i);
            clone._vecChildren.addElement(tds.clone());
        }

        if (_vecListeners != null)
            clone._vecListeners = _vecListeners.clone();

        clone._strName = _strName;
        clone._iNumErrors = _iNumErrors;
        clone._iDataResolution = _iDataResolution;
        clone._offset = _offset;

        return clone;
    }

    /**
     * Clears the data for this data source and all children
     */
    public void clearData()
    {
        Enumeration enumeration = getChildren();
        while (enumeration.hasMoreElements())
            ((TimedDataSource) enumeration.nextElement()).clearData();
        super.clearData();
    }

    /**
     * Takes this source's samples and hands over its offset. The source's offset then moves past
     * what was taken. For example, with the source at offset 0 and 5 samples extracted, this gets
     * 0 and the source becomes 5, so the next extraction starts at 5.
     */
    public void extractData(TimedDataSource source)
    {
        _vec = source.extractSamples(_vec);
        _offset = source._offset;
        source._offset += _vec.size();

        //Walk through children and extract data for them
        Enumeration enumTDS = getChildren();
        // Children are paired by position. This object needs at least as many children as the
        // source, or nextElement throws.
        Enumeration enumSource = source.getChildren();
        while (enumSource.hasMoreElements())
        {
            ((TimedDataSource) enumTDS.nextElement()).extractData((TimedDataSource) enumSource.nextElement());
        }
    }
    /**
     * Merges a TDS object with our own
     *
     * @param source The TDS to merge.  Its offset selects the slot in this TDS
     * that its first sample is merged into
     *
     * TDS "this" is the buffered data.  TDS "source" is the incoming TDS.
     * Samples of the source that fall on slots already present in this are merged
     * into them; the remaining samples are copied into this as new samples.
     */
    public void merge(TimedDataSource source)
    {
        // Merging is only defined into a buffer that starts at slot 0, because the source offset
        // is read as an absolute slot here.
        if (_offset > 0)
        {
            // this would be a big error...cannot merge into a TDS with an offset > 0
            Debug.log.out("Big error...cannot merge into a TDS with an offset > 0; offset = " + _offset);
            return;
        }

        int offset = source.getOffset();
        int source_length = source.length();
        int this_length = length();

        // For example, with this length 3 and the source at offset 2 with 3 samples, sample 0
        // merges into slot 2, and samples 1 and 2 are appended.
        for (int i = 0; i < source_length; i++)
        {
            // The offset value in the source is used to identify
            // the correct slot in this.  
            int pos = i + offset;
            if(pos<this_length)
                //pos is already allocated, therefore we should just merge into it
                ((iStatistic)elementAt(pos)).merge((iStatistic)source.elementAt(i));
            else
            {
                Timed newSample = source.elementAt(i);
                
                //we have a new sample that needs to be timed; its time should
                //equal the last one + dataResolution
                long nextTime = 0L;
                
                // Appended samples are timed one resolution step after the last sample, or after
                // the start time when this holds none yet.
                Timed lastSample = getLastValue();
                if (lastSample == null)
                    nextTime = getStartTime();
                else
                    nextTime = lastSample.getTime();
                
                //set the sample time to the last sample + data resolution
                if(newSample instanceof URLStatistic)
                    ((URLStatistic)newSample).setLastTime(nextTime);
                newSample.setTime(nextTime+getDataResolution());
                add(newSample);
            }
        }
        
        //Merge the children likewise
        int maxCount = Math.min(getCompositeSize(),source.getCompositeSize());
        for(int j=0; j <maxCount; j++)
            ((TimedDataSource)childAt(j)).merge((TimedDataSource)source.childAt(j));
    }

    public void start(long iStartTime)
    {
        super.start(iStartTime);

        Enumeration enumeration = getChildren();
        while (enumeration.hasMoreElements())
            ((TimedDataSource) enumeration.nextElement()).start(iStartTime);
    }

    public void stop()
    {
        superStop();
        Enumeration enumeration = getChildren();
        while (enumeration.hasMoreElements())
            ((TimedDataSource) enumeration.nextElement()).stop();
    }

    private void superStop()
    {
        super.stop();
    }

    public String getName()
    {
        return _strName;
    }

    public void setName(String strName)
    {
        _strName = strName;
    }

    protected void notifyListeners(CompositeEvent event)
    {
        if (_vecListeners == null)
            return;
        Enumeration enumeration = _vecListeners.elements();
        while (enumeration.hasMoreElements())
            ((iCompositeListener) enumeration.nextElement()).compositeEventOccurred(event);
    }

    public void addCompositeListener(iCompositeListener listener)
    {
        if (_vecListeners == null)
            _vecListeners = new FastVector();
        _vecListeners.addElement(listener);
        // A newly added listener is sent an event of type 4 at once, before any other change.
        CompositeEvent event = new CompositeEvent(this, null, 4);
        listener.compositeEventOccurred(event);
    }

    public void removeCompositeListener(iCompositeListener listener)
    {
        if (_vecListeners == null)
            _vecListeners = new FastVector();
        _vecListeners.removeElement(listener);
    }

    //iElement methods

    public void addElementListener(iElementListener l)
    {
    }

    public void removeElementListener(iElementListener l)
    {
    }

    public String getError()
    {
        StringBuffer sb = new StringBuffer();
        TimeSeriesEnumeration enumeration = getDataVector();
        while(enumeration.hasMoreElements())
        {
            URLStatistic stats = (URLStatistic)enumeration.nextElement();
            if( stats.getErrors()!=null )
                sb.append( stats.getErrors() );
        }
        return sb.toString();
    }

    /**
     * Returns the errors of the first sample timed after pos, otherwise those of the last sample.
     * An empty series gives "".
     */
    public String getError(Date pos)
    {
        URLStatistic last=null;
        long target = pos.getTime();
        long zerotime=0;
        TimeSeriesEnumeration enumeration = getDataVector();
        while(enumeration.hasMoreElements())
        {
            URLStatistic stats = (URLStatistic)enumeration.nextElement();
            if(zerotime==0)
               zerotime = enumeration.getTime();
            long current = stats.getTime();
            Date d = new Date(current-zerotime);
            System.out.println("Found Date: "+d.toString());
            System.out.println("Target: "+target);
            System.out.println("Found: "+current);
            if( current>target )
                return stats.getErrors();
            last = stats;
        }
        if(last!=null)
            return last.getErrors();
        return "";
    }

    /**
     * Zero-based sample position. A position out of range gives "".
     */
    public String getError(int pos)
    {
        int x=0;
        TimeSeriesEnumeration enumeration = getDataVector();
        while(enumeration.hasMoreElements())
        {
            URLStatistic stats = (URLStatistic)enumeration.nextElement();
            if( x++==pos )
                return stats.getErrors();
        }
        return "";
    }

    public int getNumErrors()
    {
        return _iNumErrors;
    }

    protected void incErrors()
    {
        _iNumErrors++;
    }

    /**
     * Indents 4 spaces per level, and data values go two levels deeper. Children are printed at
     * offset+2.
     */
    public String toString(int offset)
    {
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<offset; i++)
            sb.append("    ");
        String indent = sb.toString();
        sb.append("    ");
        sb.append("    ");
        String indent2 = sb.toString();
        sb.setLength(0);

        sb.append(indent);
        sb.append(getName());
        sb.append(", sample offset = ");
        sb.append(_offset);
        sb.append('\n');

        int len = length();
        if(len>0)
        {
            sb.append(indent);
            sb.append("    data values:\n");
        }

        for(int i=0; i<len; i++)
        {
            Object o = elementAt(i);
            sb.append(indent2);
            sb.append(o.toString());
            sb.append('\n');
        }
        Enumeration children = getChildren();
        if(children.hasMoreElements())
        {
            sb.append(indent);
            sb.append("    children:\n");
        }
        while(children.hasMoreElements())
        {
            TimedDataSource child = (TimedDataSource)children.nextElement();
            sb.append(child.toString(offset+2));
            sb.append('\n');
        }

        return sb.toString();
    }

    public String toString()
    {
        return toString(0);
    }

    //Fields
    private FastVector _vecChildren = new FastVector();
    private transient FastVector _vecListeners = new FastVector();
    private String _strName = "";
    final static long serialVersionUID = -6569958356458290207L;
    private int _iNumErrors = 0;
    private int _iDataResolution = 0;
    protected int _offset = 0;
}
