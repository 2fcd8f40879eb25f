package app.schedule;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import io.reactivex.disposables.Disposable;

import io.reactivex.internal.disposables.EmptyDisposable;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;

import io.reactivex.Scheduler;

/**
 * Scheduler that runs work on the Handler's thread, each task after its given delay.
 */
public final class HandlerScheduler extends Scheduler {
    public final Handler handler;


    public HandlerScheduler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public Worker createWorker() {
        return new HandlerWorker(handler, false);
    }

    @Override
    public Disposable scheduleDirect(Runnable run) {
        ScheduledRunnable scheduled = new ScheduledRunnable(handler, run);

        // This call takes no delay (delayed tasks go through a worker), so the task is posted at
        // once. The returned runnable can remove it until it runs.
        handler.postDelayed(scheduled, 0L);

        return scheduled;
    }

    /**
     * Each message is tagged with this worker, so dispose() drops all of its pending tasks in one
     * call.
     */
    public static final class HandlerWorker extends Scheduler.Worker {

        public final Handler handler;

        public HandlerWorker(Handler handler, boolean async) {
            this.handler = handler;
            this.async = async;
        }

        @Override
        @SuppressLint("NewApi")
        public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
            Objects.requireNonNull(run, "run == null");
            Objects.requireNonNull(unit, "unit == null");

            // A disposed worker accepts nothing and hands back an empty disposable.
            if (disposed) {
                return EmptyDisposable.INSTANCE;
            }

            ScheduledRunnable scheduled = new ScheduledRunnable(handler, run);

            Message message = Message.obtain(handler, scheduled);
            message.obj = this; // Used as token for batch disposal of this worker's runnables.

            if (async) {
                // Asynchronous messages are not held back by synchronization barriers in the
                // queue. The call needs API 22, hence the NewApi suppression.
                message.setAsynchronous(true);
            }

            handler.sendMessageDelayed(message, unit.toMillis(delay));

            // Re-check disposed state for removing in case we were racing a call to dispose().
            if (disposed) {
                handler.removeCallbacks(scheduled);
                return EmptyDisposable.INSTANCE;
            }

            return scheduled;
        }

        @Override
        public void dispose() {
            // The flag is set before removal, so a concurrent schedule() either returns early or
            // removes its own message in the re-check.
            disposed = true;
            handler.removeCallbacksAndMessages(this /* token */);
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        public final boolean async;
        /**
         * Volatile, so schedule() on other threads sees dispose() without delay.
         */
        public volatile boolean disposed;
    }

    /**
     * Wraps a task so it can be cancelled through the Handler. Its exceptions go to ErrorHandler
     * instead of propagating into the looper.
     */
    public static final class ScheduledRunnable implements Runnable, Disposable {
        public final Handler handler;
        public final Runnable delegate;



        public ScheduledRunnable(Handler handler, Runnable delegate) {
            this.handler = handler;
            this.delegate = delegate;
        }

        @Override
        public void run() {
            try {
                delegate.run();
            } catch (Throwable t) {
                RxJavaPlugins.onError(t);
            }
        }

        @Override
        public void dispose() {
            // Only removes a pending post; it has no effect once the task has started running.
            disposed = true;
            handler.removeCallbacks(this);
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        public volatile boolean disposed;


    }
}
