/*
 * Declares the call that AzureExponentialBackoff.execute keeps retrying while it throws
 * ApiException.
 */
package com.ixvovex.pro.job.runner.process.azure;

import io.kubernetes.client.openapi.ApiException;

@FunctionalInterface
public interface AzureExponentialBackoffFunction<T> {
    T execute() throws ApiException;
}
