/*
 * Forwards native log messages to one static, replaceable Logger. Messages containing an excluded
 * substring are dropped first. Error priority is routed to error(), and every other priority goes
 * to log().
 */
package org.lormerex.autojspro.v8.util;

import androidx.annotation.Keep;

import kotlin.collections.CollectionsKt;

import java.util.List;

import kotlin.text.StringsKt;

@Keep
public final class NativeLogger {
  public interface Logger {
    void log(String message);
    void error(String message);
  }

  private static final int ANDROID_LOG_DEFAULT = 1;
  private static final int ANDROID_LOG_VERBOSE = 2;
  private static final int ANDROID_LOG_DEBUG = 3;
  private static final int ANDROID_LOG_INFO = 4;
  private static final int ANDROID_LOG_WARN = 5;
  private static final int ANDROID_LOG_ERROR = 6;

  /**
   * Matched as case-sensitive plain substrings; any single hit suppresses the whole message.
   */
  private static final List<String> excludedKeyWords = CollectionsKt.listOf(
	  "and/Paddle-Lite/lite/"
  );

  public static final NativeLogger INSTANCE = new NativeLogger();

  /**
   * Static, so setLogger on the INSTANCE replaces it for every caller; while it is null, all
   * messages are silently discarded.
   */
  private static Logger logger;

  public static final void log(int priority, String message) {
    for (String excludedKeyWord : excludedKeyWords) {
        if (StringsKt.contains(message, excludedKeyWord, false)) {
          return;
        }
    }
    Logger currentLogger;
    // Only priority 6 reaches error(); warn, info, debug, verbose and unknown values all go to
    // log().
    switch (priority) {
      case ANDROID_LOG_ERROR:
        // Read once into a local so that a setLogger(null) between the null check and the call
        // cannot cause a null dereference.
        currentLogger = logger;
        if (currentLogger != null) {
          currentLogger.error(message);
        } 
        break;
      default:
        currentLogger = logger;
        if (currentLogger != null) {
          currentLogger.log(message);
        } 
        break;
    }
  }

  private NativeLogger() {
  }

	public final Logger getLogger() {
		return logger;
	}

	/**
	 * Writes the shared static field even though it is an instance method.
	 */
	public final void setLogger(final Logger logger) {
		NativeLogger.logger = logger;
	}
}
