/*
 * Lets a source accept EventCallback registrations through a single method.
 */
package org.lormerex.autojspro.v8.util;

import androidx.annotation.Keep;

import events.EventCallback;

@Keep
public interface V8EventSource {
  void addEventCallback(EventCallback cb);
}
