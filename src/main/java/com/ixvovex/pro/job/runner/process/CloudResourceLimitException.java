/*
 * Checked exception whose constructors pass an optional message and cause straight to Exception.
 */
package com.ixvovex.pro.job.runner.process;

public class CloudResourceLimitException extends Exception{
  public CloudResourceLimitException() {
    super();
  }

  public CloudResourceLimitException(String message) {
    super(message);
  }

  public CloudResourceLimitException(String message, Throwable cause) {
    super(message, cause);
  }

  public CloudResourceLimitException(Throwable cause) {
    super(cause);
  }  
}
