/*
 * Uploads one file to an S3 bucket with a canned ACL, building a fresh anonymous client for each
 * call in the region from AwsConfig. Client and service failures (AmazonClientException, the base
 * of AmazonServiceException) are logged and turned into a null result instead of an exception.
 */
package com.velbevik.tools;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.velbevik.aws.AwsConfig;

import java.io.File;

/**
 * Uploads of the user's pictures to the app's S3 buckets, in the region of AwsConfig. The
 * buckets take writes without credentials, so the client signs nothing. Runs on the caller's
 * (background) thread.
 */
public final class S3Transfers {

    private S3Transfers() {
    }

    /**
     * Puts the file under the key with the given access; returns the result of the put, or null
     * when it fails (the callers test for null).
     */
    public static PutObjectResult uploadFile(Context context, String bucket, String key, File file, CannedAccessControlList acl) {
        // A new client for each upload, so nothing is shared between calls or threads.
        AmazonS3Client s3 = new AmazonS3Client(new AnonymousAWSCredentials());
        s3.setRegion(Region.getRegion(AwsConfig.region));
        try {
            // putObject blocks until the upload has finished or failed.
            return s3.putObject(new PutObjectRequest(bucket, key, file).withCannedAcl(acl));
        } catch (AmazonClientException e) {
            AppUtils.logException(e, false);
            return null;
        }
    }
}
