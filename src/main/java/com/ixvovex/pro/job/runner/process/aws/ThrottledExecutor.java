/*
 * Runs each call on the caller's thread after taking a rate-limiter permit, so calls are spaced at
 * least 50 ms apart; execute throws before start.
 */
package com.ixvovex.pro.job.runner.process.aws;

public class ThrottledExecutor
{
  private static final int AWS_API_CALLS_PER_SECOND = 20;

  private final StableRateLimiter rateLimiter = new StableRateLimiter(AWS_API_CALLS_PER_SECOND);

  void start()
  {
    rateLimiter.start();
  }

  void stop()
  {
    rateLimiter.stop();
  }

  public <T> T execute(ThrottledFunction<T> fn)
  {
    rateLimiter.acquire();
    return fn.execute();
  }
}
