package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * The answer to a {@link Request}: a result, or the exception that handling the request raised.
 */
public class Response implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * All three fields start unset: null exception and result, and zero processing time.
   */
  private Throwable exception;
  private String result;
  /**
   * There is no getter, so this value is carried only in the serialized form.
   */
  private long processingTimeInMillis;

  /** @return the exception raised while handling the request, or null */
  public Throwable getException() {
    return exception;
  }

  /** @param exception the exception raised while handling the request */
  public void setException(Throwable exception) {
    this.exception = exception;
  }

  /** @return the result of the request */
  public String getResult() {
    return result;
  }

  /** @param result the result of the request */
  public void setResult(String result) {
    this.result = result;
  }

  /** @param processingTimeInMillis how long handling the request took, in milliseconds */
  public void setProcessingTimeInMillis(long processingTimeInMillis) {
    this.processingTimeInMillis = processingTimeInMillis;
  }
}
