/*
 * Holds the service library's message texts, one constant per error or log event, each text fixed
 * at construction; message() returns it as written, placeholders included. Other code builds
 * exception texts from these constants, such as the context factory reporting a dead or slow
 * container JVM and SOThread reporting extensions that fail to start.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * The messages of the service library; <code>{0}</code>, <code>{1}</code>... are filled by {@link #params(Object...)}.
 */
public enum ServiceLibLogCode implements LogCode {
  ARGUMENTS_NULL("The arguments are null."),
  ARGUMENT_NULL("Argument {0} is null."),
  CLASS_NOT_REGISTERED("Class not registered: '{0}'."),
  CONTEXT_DISABLED("The server context is disabled; no new objects can be created in it."),
  DATA_FILE_NOT_FOUND("Data file {0} not found."),
  ELEMENT_MISSING("Element {0} is missing in {1}."),
  EXTENSION_NOT_ENABLED("Extension {0} is not enabled."),
  /**
   * SOThread joins one such message per failed extension with "; ", so a single start-up can
   * report several failures.
   */
  EXTENSION_START_FAILED("Extension {0} could not start: {1}"),
  INTERFACE_NOT_IMPL("The utility object does not implement the required interface ({0})."),
  MISSING_PROPERTIES("The property set lacks the properties {0}."),
  OPERATION_NOT_ALLOWED("Operation '{0}' is not allowed by the capabilities {1}."),
  REQUEST_PROCESSING_FAILED("Error handling a request for service {0}: {1}"),
  REQUEST_TIMED_OUT("The request took longer than the usage timeout of the service."),
  SERVER_DIRS_NOT_CONFIGURED("No server directories are configured for the service."),
  SERVER_DIR_NOT_FOUND("No server directory of type {0} is configured for the service."),
  SERVICE_STARTUP_TIMEOUT("The service did not start within the startup time."),
  SOC_IS_INITIALIZED("The server context is already initialized."),
  SOC_NAME_ALREADY_SET("The server context ID is already set."),
  /**
   * Used when the container JVM exits before its stub appears in the registry, with the process's
   * exit value as {0}.
   */
  SOC_PROCESS_EXITED("The server context process ended with exit code {0}."),
  /**
   * {0} receives the start timeout, 60000 ms in the context factory.
   */
  SOC_PROCESS_START_TIMEOUT("The server context process did not start within {0} ms."),
  /**
   * The whole text is one placeholder, so the message is only the value passed in.
   */
  SO_INSTANCE_DEBUG_INFO("{0}"),
  SO_INSTANCE_RESUMING("Resuming the start-up of service {0}.{1}."),
  SO_SHUTTING_DOWN("Shutting down service {0}.");

  private final String text;

  ServiceLibLogCode(String text) {
    this.text = text;
  }

  /**
   * @return the English text, with its placeholders
   */
  public String message() {
    return text;
  }
}
