/*
 * Enters a Rhino Context through the given factory, passing null so no existing context is
 * supplied.
 */
package org.mozilla.javascript;

public final class ContextHelper {
  public static final ContextHelper INSTANCE = new ContextHelper();

  private ContextHelper() {
  }

  public final Context enter(ContextFactory factory) {
    return Context.enter(null, factory);
  }
}
