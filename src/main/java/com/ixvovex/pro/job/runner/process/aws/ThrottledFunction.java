/*
 * The call that runs under throttling; it declares no checked exceptions.
 */
package com.ixvovex.pro.job.runner.process.aws;

@FunctionalInterface
public interface ThrottledFunction<T> {
  T execute();
}
