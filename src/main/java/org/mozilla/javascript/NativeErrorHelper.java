/*
 * Recovers the RhinoException that Rhino stores in a NativeError's private stackProvider field,
 * using reflection. The field is looked up once, at class load.
 */
package org.mozilla.javascript;

import java.lang.reflect.Field;

public final class NativeErrorHelper {
  public static final NativeErrorHelper INSTANCE = new NativeErrorHelper();

  private static final Field stackProviderField;
  static {
    try {
      var field = NativeError.class.getDeclaredField("stackProvider");
      field.setAccessible(true);
      stackProviderField = field;
    } catch (Throwable e) {
      // Rethrows any lookup failure unchecked, which makes class initialization fail.
      throw sneakyThrow(e);
    }
  }

  private NativeErrorHelper() {
  }

  public final RhinoException getJavaError(Object error) throws IllegalAccessException {
    // Non-NativeError values, including null, yield null instead of an exception.
    if (!(error instanceof NativeError)) return null;
    return (RhinoException) stackProviderField.get(error);
  }

  // Rethrows the original throwable unchanged, even if it is a checked exception.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
