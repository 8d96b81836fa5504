package com.dalvinia.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Java serialization to files and deep copies through serialization.
 */
public final class SerializationUtils
{
	private SerializationUtils()
	{
	}
	
	/**
	 * Writes the object to the file, replacing it.
	 */
	public static void serializeToFile(Object object, File file)
		throws IOException
	{
		// FileOutputStream truncates an existing file, so a failing writeObject leaves it partly
		// written. Closing in finally also flushes the buffer.
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try
		{
			out.writeObject(object);
		}
		finally
		{
			out.close();
		}
	}
	
	/**
	 * Reads the object written by serializeToFile, resolving its classes with the given loader.
	 */
	public static Object deserialize(File file, ClassLoader loader)
		throws IOException, ClassNotFoundException
	{
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try
		{
			return deserialize(in, loader);
		}
		finally
		{
			in.close();
		}
	}
	
	private static Object deserialize(InputStream in, final ClassLoader loader)
		throws IOException, ClassNotFoundException
	{
		ObjectInputStream object_in = new ObjectInputStream(in)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass description)
				throws IOException, ClassNotFoundException
			{
				try
				{
					// With false, the class is found without running its static initializers.
					// Names that Class.forName does not resolve, such as primitive types, fall
					// back to the default lookup.
					return Class.forName(description.getName(), false, loader);
				}
				catch (ClassNotFoundException e)
				{
					return super.resolveClass(description);
				}
			}
		};
		return object_in.readObject();
	}
	
	/**
	 * A deep copy of the object made by serializing and deserializing it.
	 * @throws IllegalArgumentException if the object cannot be serialized
	 */
	@SuppressWarnings("unchecked")
	public static <T> T copy(T object)
	{
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
			ObjectOutputStream out = new ObjectOutputStream(buffer);
			out.writeObject(object);
			// Closing flushes the stream's buffered block data; toByteArray before this could miss
			// bytes.
			out.close();
			
			// A null object has no class, so this class's loader is used.
			ClassLoader loader = object == null ? SerializationUtils.class.getClassLoader() : object.getClass().getClassLoader();
			return (T) deserialize(new ByteArrayInputStream(buffer.toByteArray()), loader);
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Unable to copy " + object, e);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalArgumentException("Unable to copy " + object, e);
		}
	}
}
