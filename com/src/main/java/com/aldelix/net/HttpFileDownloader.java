package com.aldelix.net;

import com.aldelix.util.Debug;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the content of a URL into a stream, following redirects. The stream is closed when
 * the download ends, whether it succeeded or not.
 */
public class HttpFileDownloader
{
	/**
	 * Every download() call closes the destination, success or not, so this downloader owns the
	 * stream from here on.
	 */
	public HttpFileDownloader(URL source, OutputStream destination)
	{
		if (source == null)
			throw new NullPointerException("source");
		if (destination == null)
			throw new NullPointerException("destination");
		_source = source;
		_destination = destination;
	}


	/**
	 * @return true when the whole content was written; false when the server did not answer with
	 *         success or the transfer failed (the reason is logged)
	 */
	public boolean download()
	{
		try
		{
			URLConnection connection = _source.openConnection();
			// Non-HTTP URLs, such as file URLs, skip the status check and are copied as they are.
			if (connection instanceof HttpURLConnection)
			{
				HttpURLConnection http = (HttpURLConnection) connection;
				http.setInstanceFollowRedirects(true);
				// Redirects are followed before this returns, so this is the final status.
				// HttpURLConnection does not follow a redirect between http and https, so one
				// lands here as a 3xx and counts as failure.
				int status = http.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK)
				{
					Debug.log.out("HttpFileDownloader.download() - " + _source + " answered " + status + " " + http.getResponseMessage());
					http.disconnect();
					return false;
				}
			}
			StreamUtils.copyAndCloseInput(connection.getInputStream(), _destination);
			_destination.flush();
			return true;
		}
		catch (IOException e)
		{
			Debug.log.out("HttpFileDownloader.download() - unable to download " + _source, e);
			return false;
		}
		finally
		{
			try
			{
				_destination.close();
			}
			catch (IOException e)
			{
				Debug.log.out("HttpFileDownloader.download() - unable to close the destination", e);
			}
		}
	}


	private final URL _source;
	private final OutputStream _destination;
}
