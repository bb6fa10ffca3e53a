package com.esri.arcgis.discovery.admin.security;

import java.io.Serializable;

/**
 * A user of an identity store.
 */
public class User implements Serializable {
  private static final long serialVersionUID = 1L;

  private String secretQuestion;
  private String secretAnswer;

  /** Sets the user's secret question. */
  public void setSecretQuestion(String secretQuestion) {
    this.secretQuestion = secretQuestion;
  }

  /** Sets the answer to the user's secret question. */
  public void setSecretAnswer(String secretAnswer) {
    this.secretAnswer = secretAnswer;
  }
}
