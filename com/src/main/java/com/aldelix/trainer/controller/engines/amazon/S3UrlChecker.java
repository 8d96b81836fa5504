/*
 * Checks one S3 object, named by bucket and key, and hands out a GET link to it that expires 12
 * hours after it is generated. Each checker builds its own S3 client from the account
 * configuration and pins it to the given region in the constructor, so getUrl and check both work
 * against that region.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.AmazonClientException;
import com.amazonaws.HttpMethod;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.net.URL;
import java.util.Date;
import java.util.concurrent.TimeUnit;

class S3UrlChecker implements IUrlChecker
{
    S3UrlChecker(final AmazonConfiguration credentials,
            final String bucket,
            final AmazonRegion region,
            final String key)
    {
        _bucket = bucket;
        _key = key;
        _s3_client = Ec2ClientFactory.createNewS3Client(credentials);
        _s3_client.setRegion(region.getAWSRegion());
    }
    
    @Override
    public URL getUrl()
    {
        final GeneratePresignedUrlRequest presigned_request = new GeneratePresignedUrlRequest(_bucket,_key);
        presigned_request.setMethod(HttpMethod.GET);

        Date expiration = new Date();
        {
            long msec = expiration.getTime();
            msec += TimeUnit.HOURS.toMillis(12); // valid for 12 hours from now.
            expiration.setTime(msec);
        }
        presigned_request.setExpiration(expiration);

        // Signing is done locally by the SDK, so each call returns a new link with a fresh 12-hour
        // expiry without contacting S3.
        return _s3_client.generatePresignedUrl(presigned_request);
    }
    
    @Override
    public CheckResult check()
    {
        try
        {
            // A metadata request reads the object's headers without its body; a null result is
            // treated as missing.
            final ObjectMetadata meta_data = _s3_client.getObjectMetadata(_bucket,_key);
            return (meta_data != null) ? CheckResult.PRESENT : CheckResult.MISSING;
        }
        catch (AmazonS3Exception exception)
        {
            // Only a 404 means missing, and any other S3 status, such as 403, gives UNKNOWN. This
            // catch must come before the AmazonClientException one because AmazonS3Exception is a
            // subclass of it.
            if (exception.getStatusCode() == 404)
                return CheckResult.MISSING;
            else
                return CheckResult.UNKNOWN;
        }
        catch (AmazonClientException e)
        {
            // Client-side failures such as timeouts or unreachable endpoints report UNKNOWN, not
            // MISSING.
            return CheckResult.UNKNOWN;
        }
    }


    private final String _bucket;
    private final String _key;
    private final AmazonS3 _s3_client;
}
