package com.esri.arcgis.discovery.admin.security;

import java.io.Serializable;

/**
 * A user of an identity store.
 */
public class User implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Username and password are fixed at construction; only the secret question and answer can
   * change.
   */
  private final String username;
  private final String password;
  /**
   * These two have no getters and are write-only on this class.
   */
  private String secretQuestion;
  private String secretAnswer;

  /**
   * @param username the user's name
   * @param password the user's password, or null (stores do not hand passwords out)
   */
  public User(String username, String password) {
    this.username = username;
    this.password = password;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  /** Sets the user's secret question. */
  public void setSecretQuestion(String secretQuestion) {
    this.secretQuestion = secretQuestion;
  }

  /** Sets the answer to the user's secret question. */
  public void setSecretAnswer(String secretAnswer) {
    this.secretAnswer = secretAnswer;
  }
}
