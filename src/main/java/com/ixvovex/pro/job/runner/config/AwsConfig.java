/*
 * Supplies AWS connection settings and name sanitizers. The region is looked up once, from the
 * AWS_REGION environment variable, then EC2 instance metadata, then eu-west-1, and kept in a
 * static field. Credentials come from static keys in the environment when both are set, and from
 * the container credentials provider otherwise.
 */
package com.ixvovex.pro.job.runner.config;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.EC2ContainerCredentialsProviderWrapper;
import com.amazonaws.regions.Regions;
import com.amazonaws.util.EC2MetadataUtils;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsConfig {
    private static final Logger logger = LoggerFactory.getLogger(AwsConfig.class);
    /**
     * Null until the first region() call; once set it is returned unchanged for the life of the
     * process.
     */
    private static String cachedRegion = null;

    public static String region() {
        if (cachedRegion == null) {
            cachedRegion = System.getenv("AWS_REGION");
            if (cachedRegion == null) {
                // Reached only when AWS_REGION is unset; a null metadata answer, as off EC2, falls
                // back to eu-west-1.
                cachedRegion = Optional.ofNullable(EC2MetadataUtils.getEC2InstanceRegion()).orElse(Regions.EU_WEST_1.getName());
            }
        }
        return cachedRegion;
    }

    public static AWSCredentialsProvider credentials() {
        String accessKey = System.getenv("AWS_ACCESS_KEY");
        String secretKey = System.getenv("AWS_SECRET_KEY");
        // Both variables must be present; with only one set, the container credentials provider is
        // used.
        if (accessKey != null && secretKey != null) {
            logger.debug("Using accessKey and secretKey from environment variable: {}/<hidden>", accessKey);
            return new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey));
        } else {
            logger.info("Using EC2ContainerCredentialsProviderWrapper");
            return new EC2ContainerCredentialsProviderWrapper();
        }
    }

    /**
     * Keeps letters, digits, dot, underscore and dash, then lowercases: "My.Job 1" becomes
     * "my.job_1".
     */
    public static String safeString(String str) {
        return str.replaceAll("[^a-zA-Z0-9._-]", "_").toLowerCase();
    }

    /**
     * Same as safeString but dots are replaced too: "My.Job 1" becomes "my_job_1".
     */
    public static String saferString(String str) {
        return str.replaceAll("[^a-zA-Z0-9_-]", "_").toLowerCase();
    }
}
