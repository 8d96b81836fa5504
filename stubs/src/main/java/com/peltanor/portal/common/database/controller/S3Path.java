/*
 * Stand-in for the portal's client library (com.peltanor.portal.common), which belongs to the
 * separate web portal that headless controllers report to and is served by no registry. Only the
 * members the controller calls: where the controller finds and stores the files of a test in the
 * portal's S3 bucket, laid out as
 *   <org id>/repositories/<repository name>          test repositories to run
 *   <org id>/<test config id>/results/<file>         result repositories, reports, diagnostic logs
 * The bucket is "peltanor-portal" unless the system property peltanor.portal.bucket names another.
 */
package com.peltanor.portal.common.database.controller;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class S3Path
{
	public static final String BUCKET_PROPERTY = "peltanor.portal.bucket";
	public static final String DEFAULT_BUCKET = "peltanor-portal";

	private S3Path(String bucket, List<String> segments)
	{
		_bucket = bucket;
		_segments = segments;
	}

	private static S3Path root(String... segments)
	{
		return new S3Path(System.getProperty(BUCKET_PROPERTY, DEFAULT_BUCKET), new ArrayList<String>(Arrays.asList(segments)));
	}

	/**
	 * the folder of one test configuration of an organisation.
	 */
	public static S3Path orgAndTestConfig(HeadlessControllerTestConfiguration config)
	{
		return root(Long.toString(config.getOrgId()), Long.toString(config.getTestConfigId()));
	}

	/**
	 * the results folder below this path.
	 */
	public S3Path results()
	{
		return append("results");
	}

	/**
	 * the test repository the configuration runs.
	 */
	public static S3Path toSourceRepository(HeadlessControllerTestConfiguration config)
	{
		return toSourceRepository(Long.toString(config.getOrgId()), config.getRepositoryName());
	}

	public static S3Path toSourceRepository(String org_id, String repository_name)
	{
		return root(org_id, "repositories", repository_name);
	}

	/**
	 * where the repository saved at the end of a run is stored.
	 */
	public static S3Path toResultsRepository(HeadlessControllerTestConfiguration config, File saved_repository)
	{
		return orgAndTestConfig(config).results().append(saved_repository);
	}

	/**
	 * the folder for the report of the repository saved at the end of a run.
	 */
	public static S3Path toReportDirectory(HeadlessControllerTestConfiguration config, File saved_repository)
	{
		String name = saved_repository.getName();
		int dot = name.lastIndexOf('.');
		if (dot > 0)
		{
			name = name.substring(0, dot);
		}
		return orgAndTestConfig(config).results().append(name + "_report");
	}

	public S3Path append(String name)
	{
		List<String> segments = new ArrayList<String>(_segments);
		segments.add(name);
		return new S3Path(_bucket, segments);
	}

	public S3Path append(File file)
	{
		return append(file.getName());
	}

	/**
	 * the name of the last segment of the path.
	 */
	public String last()
	{
		return _segments.get(_segments.size() - 1);
	}

	public String getBucketName()
	{
		return _bucket;
	}

	public String asS3Key()
	{
		return String.join("/", _segments);
	}

	/**
	 * the public HTTPS address of the object (the controller uploads with public read access).
	 */
	public URL asURL()
	{
		StringBuilder url = new StringBuilder("https://").append(_bucket).append(".s3.amazonaws.com");
		try
		{
			for (String segment : _segments)
			{
				url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
			}
			return new URL(url.toString());
		}
		catch (UnsupportedEncodingException | MalformedURLException e)
		{
			throw new IllegalStateException("S3Path.asURL() - " + url, e);
		}
	}

	@Override
	public String toString()
	{
		return "s3://" + _bucket + "/" + asS3Key();
	}

	private final String _bucket;
	private final List<String> _segments;
}
