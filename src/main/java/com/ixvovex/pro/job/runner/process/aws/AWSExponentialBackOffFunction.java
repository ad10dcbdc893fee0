/*
 * A no-argument call returning a result, retried by AwsExponentialBackOff.
 */
package com.ixvovex.pro.job.runner.process.aws;

@FunctionalInterface
public interface AWSExponentialBackOffFunction<T> {
    T execute();
}
