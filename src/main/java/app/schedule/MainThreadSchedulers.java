/*
 * Exposes one shared HandlerScheduler bound to the main looper. The static block copies it from
 * the holder class once, and a null or any thrown error becomes a failure of class initialization.
 */
package app.schedule;

import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

import io.reactivex.internal.util.ExceptionHelper;

import io.reactivex.Scheduler;

public final class MainThreadSchedulers {

  public static final HandlerScheduler MAIN_SCHEDULER;

  public static Scheduler mainThread() {
    return Objects.requireNonNull(MAIN_SCHEDULER, "scheduler == null");
  }

  static {
    HandlerScheduler result;
    try {
      // Reading this field loads the holder class, which builds the Handler on the main looper.
      result =  MainSchedulerHolder.scheduler;
      if (result == null) {
        throw new NullPointerException("Scheduler Callable returned null");
      }
    } catch (Throwable e) {
      throw ExceptionHelper.wrapOrThrow(e);
    }
      MAIN_SCHEDULER = result;
  }

  public static final class MainSchedulerHolder {
    public static final HandlerScheduler scheduler = new HandlerScheduler(new Handler(Looper.getMainLooper()));
  }
}
