package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.repository.RepositoryItemReference;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

/**
 * Holds the bytes of a message body along with cached views of its content.
 */
public class MessageBody
		implements Serializable, Cloneable
{
	public MessageBody(byte[] data)
	{
		setBytes(data);
	}


	public MessageBody(byte[] data, int length)
	{
		setBytes(data, length);
	}


	public void clear()
	{
		_length = 0;
		dataUpdated();
	}


	/**
	 * Provides access to the internal buffer of bytes.  The {@link #getLength()} method indicates
	 * how many of these bytes are meaningful.
	 */
	public byte[] peekBytes()
	{
		return getData();
	}


	/**
	 * Indicates how many bytes to read from {@link #peekBytes()}.
	 */
	public int getLength()
	{
		return _length;
	}


	public void setBytes(byte[] bytes)
	{
		// A null array is allowed and gives length zero.
		_data_reference = new RepositoryItemReference<byte[]>(bytes);
		if (bytes == null)
		{
			_length = 0;
		}
		else
		{
			_length = bytes.length;
		}

		dataUpdated();
	}


	public void setBytes(byte[] bytes, int len)
	{
		_data_reference = new RepositoryItemReference<byte[]>(bytes);
		// len may be smaller than bytes.length; only the first len bytes count.
		_length = len;

		dataUpdated();
	}


	@Override
	public Object clone()
	{
		byte[] bytes = null;
		if (getData() != null)
		{
			// Copies only the meaningful bytes, so the clone's array may be shorter than the
			// source buffer.
			bytes = ByteArrayUtils.copy(getData(), _length);
		}
		MessageBody out = new MessageBody(bytes, _length);

		// Must not share the same ByteArrayBuffer.
		if (_saved_content != null)
		{
			out.setSavedContent(new ByteArrayBuffer(_saved_content.getByteArrayCopy()));
		}
		return out;
	}


	/**
	 * Saves the content as a ByteArrayBuffer, clearing the raw bytes.
	 */
	void setSavedContent(ByteArrayBuffer buffer)
	{
		// Done before setting the buffer because setBytes calls dataUpdated, which would clear the
		// saved content.
		setBytes(null, 0);
		_saved_content = buffer;
		_content_cache = buffer;
	}


	/**
	 * Will return the text if recently computed and not yet garbage collected.
	 */
	public String peekTextContent()
	{
		String out = null;
		if (_text_content_cache != null)
		{
			out = _text_content_cache.get();
			if (out == null)
			{
				// Drops the cleared reference so later calls skip the lookup.
				_text_content_cache = null;
			}
		}
		return out;
	}


	/**
	 * To be used to set the textual version of the content.  It is cleared any time the byte data
	 * is updated.
	 */
	public void setTextContent(String value)
	{
		if (value == null)
		{
			_text_content_cache = null;
		}
		else
		{
			_text_content_cache = new SoftReference<String>(value);
		}

	}


	public BodyFieldMap peekFieldMap()
	{
		BodyFieldMap out = null;
		if (_field_map_cache != null)
		{
			out = _field_map_cache.get();
			if (out == null)
			{
				_field_map_cache = null;
			}
		}
		return out;
	}


	public void setFieldMap(BodyFieldMap value)
	{
		if (value == null)
		{
			_field_map_cache = null;
		}
		else
		{
			_field_map_cache = new SoftReference<BodyFieldMap>(value);
		}

	}


	/**
	 * Used to access the content as a ByteArrayBuffer, if it is cached.  Returns null if it is not
	 * cached or the reference to it has been cleared.
	 */
	ByteArrayBuffer getContent()
	{
		Object cache = _content_cache;
		if (cache instanceof Reference)
		{
			cache = ((Reference) cache).get();

			// The referent is gone, so drop the empty reference.
			if (cache == null) _content_cache = null;
		}


		return ((ByteArrayBuffer) cache);

	}


	/**
	 * Changes the cached ByteArrayBuffer content, given either directly or as a Reference to one.
	 */
	void setContentCache(Object content)
	{
		Object cannonical = content;
		if (cannonical instanceof Reference)
		{
			cannonical = ((Reference) cannonical).get();
		}


		// A Reference whose referent is already gone passes this check, and getContent later
		// returns null for it.
		if (cannonical != null && !(cannonical instanceof ByteArrayBuffer))
		{
			throw new IllegalArgumentException("Attempted to set content cache with type " + cannonical.getClass());
		}

		_content_cache = content;
	}


	@Override
	public String toString()
	{
		// Decodes with the platform default charset; throws if the data is null.
		return new String(getData(), 0, _length);
	}


	public void dataUpdated()
	{
		// Every cached view depends on the bytes, so all of them are dropped together.
		_content_cache = null;
		_saved_content = null;
		_text_content_cache = null;
		_field_map_cache = null;
	}


	/**
	 * Reads the object and restores the transient content cache.
	 */
	private void readObject(ObjectInputStream ois)
			throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
		// The content cache is transient, so it is rebuilt from the serialized saved content.
		_content_cache = _saved_content;

		// Might be an old version that had _data field.
		if (_data_reference == null && _data != null)
		{
			_data_reference = new RepositoryItemReference<byte[]>(_data);
			_data = null;
		}
	}


	private byte[] getData()
	{
		if (_data_reference == null) return null;
		return _data_reference.getItem();
	}


	/**
	 * Just here for backward compatibility.
	 */
	@Deprecated
	protected byte[] _data = null;

	protected RepositoryItemReference<byte[]> _data_reference = new RepositoryItemReference<byte[]>(null);


	/**
	 * Stays -1 only until a constructor calls setBytes.
	 */
	protected int _length = -1;

	private ByteArrayBuffer _saved_content = null;


	/**
	 * Holds either a ByteArrayBuffer or a Reference containing one.
	 */
	private transient Object _content_cache = null;

	private transient Reference<String> _text_content_cache = null;

	private transient Reference<BodyFieldMap> _field_map_cache = null;

	private static final long serialVersionUID = -4981693506873482594L;
}
