package com.dalvinia.util;

import java.io.Serializable;

/**
 * This metadata while log information pertaining to the creation of a resource, such as
 * the time of creation.
 * The data contained in this object will be persisted with the resource it describes.
 */
public class ResourceMetadata implements Serializable
{
	public long getCreationTimestamp()
	{
		return _creation_timestamp;
	}
	
	public void setCreationTimestamp(long timestamp)
	{
		_creation_timestamp = timestamp;
	}
	
	public boolean isNew()
	{
		return _new;
	}

    public void setNew(boolean newness)
    {
        _new = newness;
    }

    public ResourceMetadata duplicate()
    {
        // The new instance's default timestamp and flag are overwritten with this one's values.
        ResourceMetadata i = new ResourceMetadata();
        i._creation_timestamp = _creation_timestamp;
        i._new = _new;
        return i;
    }

	/**
	 * Defaults to construction time; deserialization restores the stored value instead.
	 */
	private long _creation_timestamp = System.currentTimeMillis();
	private boolean _new = true;
	private static final long serialVersionUID = 138286829044527180L;
}
