/*
 * Carries an asynchronous result back into a V8 runtime. resolve and reject schedule work on the
 * runtime, which converts the value with the runtime's converter, stores it and calls any
 * registered callback. While pending, the promise can hold a keep-running token from the runtime's
 * counter, and settling releases it. onResolve and onReject store a callback and call it at once
 * if a value has already arrived, so registration before or after settlement both deliver it.
 */
package org.lormerex.autojspro.v8.util;

import androidx.annotation.Keep;

import lantato.V8Runtime;

import promise.Resolver;

@Keep
public final class V8Promise implements Resolver<Object> {
	public static final Companion Companion = new Companion();

	@Keep
	public interface Callback {
		void call(Object obj);
	}

  /**
   * Sentinel that separates "nothing arrived yet" from a legitimate null result or reason.
   */
  private static final Object UNSET = new Object();
	private final V8Runtime runtime;
	private final boolean keepRunning;
	private final Integer keepRunningId;
	private volatile Object mResult;
	private volatile Object mError;
	private volatile Callback mResolveCallback;
	private volatile Callback mRejectCallback;

  public static final class Companion {

    private Companion() {
    }
  }

  private static final void resolveInternal(V8Promise promise, Object result) {
    promise.cancelKeepRunning();
    promise.mResult = promise.runtime.converter.convert(result);
		Callback cb = promise.mResolveCallback;
		if (cb != null) {
			cb.call(promise.mResult);
		}
  }

  private static final void rejectInternal(V8Promise promise, Object reason) {
    promise.cancelKeepRunning();
		promise.mError = promise.runtime.converter.convert(reason);
		Callback cb = promise.mRejectCallback;
		if (cb != null) {
			cb.call(promise.mError);
		}
  }

  public V8Promise(V8Runtime runtime) {
    this(runtime, true);
  }

  public V8Promise(V8Runtime runtime,  boolean keepRunning) {
		this.runtime = runtime;
		this.keepRunning = keepRunning;
    this.mResult = UNSET;
    this.mError = UNSET;
    Integer keepRunningId = null;
		if (keepRunning) {
			// Held so the runtime stays alive until settlement releases it; with keepRunning false
			// the id stays null and cancelKeepRunning does nothing.
			keepRunningId = runtime.keepRunningCounter.acquireKeepRunning();
    }
    this.keepRunningId = keepRunningId;
  }

	private final void cancelKeepRunning() {
		if (keepRunningId != null) {
			runtime.keepRunningCounter.cancelKeepRunning(keepRunningId);
    }
  }

	@Override
  public void resolve(Object result) {
    runtime.runOrPost(() -> resolveInternal(this, result));
  }

  public void reject(Object reason) {
    runtime.post(() -> rejectInternal(this, reason));
  }

  public final void onResolve(Callback cb) {
    this.mResolveCallback = cb;
    Object result = this.mResult;
    // Already settled, so fire now; a callback set earlier is instead fired from resolveInternal.
    if (result != UNSET) {
      cb.call(result);
    }
  }

  public final void onReject(Callback cb) {
    this.mRejectCallback = cb;
    Object error = this.mError;
    if (error != UNSET) {
      cb.call(error);
    }
  }
}
