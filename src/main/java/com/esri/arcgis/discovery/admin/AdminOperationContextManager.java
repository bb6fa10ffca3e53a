package com.esri.arcgis.discovery.admin;

/**
 * Keeps the {@link AdminOperationContext} that each thread works in.
 */
public class AdminOperationContextManager {

  /**
   * One slot per thread; threads started later do not inherit the context, so each worker attaches
   * itself.
   */
  private static final ThreadLocal<AdminOperationContext> contexts = new ThreadLocal<AdminOperationContext>();

  /**
   * @return the context of the current thread, null when it works in none
   */
  public static AdminOperationContext getContext() {
    return contexts.get();
  }

  /**
   * Lets the current thread work in a context.
   * @param context the context, may be null
   */
  public static void attachCurrentThreadToContext(AdminOperationContext context) {
    contexts.set(context);
  }

  /**
   * Takes the current thread out of its context.
   */
  public static void detachCurrentThreadFromContext() {
    // remove() empties the slot entirely, so a reused thread does not carry the context into later
    // work.
    contexts.remove();
  }
}
