/*
 * Robolectric tests for the RxJava scheduler returned by MainThreadSchedulers.mainThread. Tasks
 * run only when the main looper is idled, in the order they were posted, and after any delay.
 * Disposing a task or a worker drops work that is still queued. A task that throws is passed to
 * the RxJavaPlugins error handler, which one test replaces; the handler is reset after every test.
 */
package app.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.runtime.Observers;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.plugins.RxJavaPlugins;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainThreadSchedulersTest {
    @After
    public void resetPlugins() {
        // Clears the error handler that throwingTaskGoesToRxErrorHandler installs, so it does not
        // carry over into other tests.
        RxJavaPlugins.reset();
    }

    @Test
    public void runsTasksOnMainLooperAndDisposedWorkerDropsPendingTasks() {
        List<String> ran = new ArrayList<>();
        Scheduler main = MainThreadSchedulers.mainThread();
        // Every call returns one shared scheduler instance.
        assertSame(main, MainThreadSchedulers.mainThread());
        main.scheduleDirect(() -> ran.add("direct"));
        Scheduler.Worker worker = main.createWorker();
        worker.schedule(() -> ran.add("worker"));
        Disposable cancelled = main.scheduleDirect(() -> ran.add("cancelled"));
        cancelled.dispose();
        assertTrue(cancelled.isDisposed());
        // Scheduling only posts work; nothing has run yet, and the disposed task is already
        // removed.
        assertEquals(0, ran.size());
        ShadowLooper.idleMainLooper();
        // Direct and worker tasks run in posting order, and the cancelled task never runs.
        assertEquals(Arrays.asList("direct", "worker"), ran);

        worker.schedule(() -> ran.add("pending"));
        worker.dispose();
        assertTrue(worker.isDisposed());
        // A disposed worker queues nothing and returns EmptyDisposable.INSTANCE.
        assertSame(EmptyDisposable.INSTANCE, worker.schedule(() -> ran.add("late")));
        ShadowLooper.idleMainLooper();
        // Neither "pending" nor "late" ran, so disposing the worker also removed its queued task.
        assertEquals(2, ran.size());
    }

    @Test
    public void delayedTaskRunsAfterItsDelay() {
        List<String> ran = new ArrayList<>();
        MainThreadSchedulers.mainThread().scheduleDirect(() -> ran.add("late"), 400, TimeUnit.MILLISECONDS);
        // 399 ms is one short of the 400 ms delay; the next 1 ms makes the task due.
        ShadowLooper.idleMainLooper(399, TimeUnit.MILLISECONDS);
        assertTrue(ran.isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("late"), ran);
    }

    @Test
    public void throwingTaskGoesToRxErrorHandler() throws Exception {
        List<Throwable> errors = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        RuntimeException boom = new RuntimeException("boom");
        MainThreadSchedulers.mainThread().createWorker().schedule(() -> {
            throw boom;
        });
        ShadowLooper.idleMainLooper();
        assertEquals(1, errors.size());
        // The handler receives a wrapper, and the thrown exception is its cause.
        assertSame(boom, errors.get(0).getCause());

        // emptyConsumer ignores its input, null included, and one instance serves every type
        // argument.
        Consumer<String> consumer = Observers.INSTANCE.emptyConsumer();
        consumer.accept(null);
        assertSame(consumer, Observers.INSTANCE.<Integer>emptyConsumer());
    }
}
