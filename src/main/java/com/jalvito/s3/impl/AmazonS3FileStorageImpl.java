/*
 * Stores message audio in S3. saveMessage uploads a file under a key built from its name and
 * returns a presigned GET link. getMessage takes such a link, uses its last path segment as the
 * file name, and streams the body into the recordings directory. The client points at the app's
 * own server with path-style addressing, so paths read /bucket/key and the last segment is the
 * key.
 */
package com.jalvito.s3.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.jalvito.hoot.Hoot;
import com.jalvito.hoot.helper.Helper;
import com.jalvito.hoot.logger.Logger;
import com.jalvito.hoot.model.HootMessage;
import com.jalvito.s3.IFileStorage;

/**
 * Keeps message audio in an S3 bucket. Uploads return a presigned GET URL valid for one year.
 */
public class AmazonS3FileStorageImpl implements IFileStorage {

	/** This machine; a trailing "/" would make the SDK ask for "//<bucket>/<key>". */
	private static final String ENDPOINT = Hoot.BASE_URL.replaceAll("/$", "");
	private static final String REGION = "us-east-1";
	private static final String BUCKET = "hoot-audio";
	private static final String ACCESS_KEY = "HOOT_ACCESS_KEY";
	private static final String SECRET_KEY = "HOOT_SECRET_KEY";

	/**
	 * 365 × 24 × 60 × 60 × 1000 = 31,536,000,000 ms. The L makes the product long, since it is
	 * beyond int's 2,147,483,647.
	 */
	private static final long ONE_YEAR = 365L * 24 * 60 * 60 * 1000;

	/**
	 * Path-style access puts the bucket in the URL path rather than in the host name.
	 */
	private final AmazonS3 s3 = AmazonS3ClientBuilder.standard()
			.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(ACCESS_KEY, SECRET_KEY)))
			.withClientConfiguration(new ClientConfiguration().withSignerOverride("S3SignerType"))
			.withPathStyleAccessEnabled(true)
			.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(ENDPOINT, REGION))
			.build();

	/**
	 * Recordings are named "<number>-<millis>", so the key is "hoot-<number>-<millis>".
	 */
	@Override
	public String saveMessage(File file) throws Exception {
		String key = "hoot-" + file.getName();
		Logger.Info("Uploading " + file + " as " + key);
		s3.putObject(BUCKET, key, file);

		// The expiry counts from upload time, so the link stops working one year after the upload.
		Date expiration = new Date(System.currentTimeMillis() + ONE_YEAR);
		return s3.generatePresignedUrl(BUCKET, key, expiration, HttpMethod.GET).toString();
	}

	/**
	 * The local file is named after the last path segment of the audio URL, that is the key.
	 */
	@Override
	public File getMessage(HootMessage msg) throws Exception {
		URL url = new URL(msg.getAudioUrl());
		String path = url.getPath();
		// A path ending in /hoot-audio/hoot-1 gives hoot-1; a presigned link's query string is not
		// part of getPath, so it never reaches the name.
		String name = path.substring(path.lastIndexOf('/') + 1);
		// A file of the same name already in the recordings directory is overwritten.
		File file = new File(Helper.getDirectoryOfRecordings(), name);

		Logger.Info("Downloading " + url + " to " + file);
		URLConnection conn = url.openConnection();
		InputStream in = conn.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
		return file;
	}
}
