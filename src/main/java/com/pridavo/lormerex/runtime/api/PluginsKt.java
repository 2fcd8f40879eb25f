package com.pridavo.lormerex.runtime.api;

import android.content.Context;
import android.content.ContextWrapper;

public final class PluginsKt {
   // Wraps the context so that it reports itself as its own application context.
   static final Context asApplicationContext(final Context context) {
      return new ContextWrapper(context) {
         @Override
         public Context getApplicationContext() {
            return this;
         }
      };
   }
}
