package com.selverel.libs.async;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.selverel.libs.util.LibraryLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is an adaptation of the AsyncTask class with support for sub tasks and optional pre and
 * post execution.
 * <p/>
 * Running with executeOnExecutor(null) executes the task on the calling thread; otherwise the
 * worker runs at the Thread priority passed via setThreadPriority.
 *
 * @param <Result> The type of the result of the background task and the input to the onPostExecute
 * call
 */
public abstract class BasicTask<Progress, Result> {

    static final String LOG_TAG = "BasicTask";
    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;

    /**
     * One handler on the main looper delivers results and progress for every task, so
     * onPostExecute and onProgressUpdate run on the main thread.
     */
    private static final ResultHandler sHandler = new ResultHandler();
    private final WorkerCallable<Result> mWorker;
    private final FutureTask<Result> mFuture;
    private volatile Status mStatus = Status.PENDING;
    /**
     * This flag is separate from the future's state and is set across the subtask tree even when
     * cancelling a future fails.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    /**
     * Set when the worker body starts. done() uses it to avoid posting a result twice.
     */
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();
    private BasicTask<?, ?> mParent = null;
    private List<BasicTask<?, ?>> mSubTasks = new ArrayList<BasicTask<?, ?>>();
    /**
     * Cleared for a null executor, so the caller's own thread keeps its priority.
     */
    private boolean mOwnsThread = true;
    private int mThreadPriority = android.os.Process.THREAD_PRIORITY_BACKGROUND;
    boolean mWillPreExecute = true;
    boolean mWillPostExecute = true;

    /**
     * Indicates the current status of the task. Each status will be set only once during the
     * lifetime of a task.
     */
    public enum Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
        /**
         * Indicates that {@link BasicTask#onPostExecute(Object)} has finished.
         */
        FINISHED,
    }

    /**
     * Calling this forces the class, and so sHandler, to be initialized.
     */
    public static void init() {
        // ensure this class is initialized
        sHandler.getLooper();
    }

    /**
     * Creates a new asynchronous task.
     */
    public BasicTask() {
        mWorker = new WorkerCallable<Result>() {
            public Result call() throws Exception {
                Result result = null;
                mTaskInvoked.set(true);

                if (mOwnsThread) {
                    android.os.Process.setThreadPriority(mThreadPriority);
                }

                Log.d(LOG_TAG, "BasicTask worker started");

                if (isCancelled()) {
                    result = postResult(result);
                } else {
                    // postResult is called on the worker thread. With post-execute off, finish
                    // runs right here rather than on the main thread.
                    result = postResult(doInBackground());
                }

                return result;
            }
        };

        mFuture = new FutureTask<Result>(mWorker) {
            @Override
            protected void done() {
                // Runs once the future is done, whether it completed, threw or was cancelled, so
                // get() does not block here. A result is posted only if the worker body never
                // started; otherwise call() already posted it.
                try {
                    postResultIfNotInvoked(get());
                } catch (InterruptedException e) {
                    Log.w(LOG_TAG, e);
                } catch (ExecutionException e) {
                    // A failure in doInBackground is rethrown on the thread that ran the future:
                    // the executor's thread, or the caller's for a null executor.
                    throw new RuntimeException("An error occured while executing doInBackground()",
                            e.getCause());
                } catch (CancellationException e) {
                    // A task cancelled before it starts still posts a null result, so finish runs
                    // and the status reaches FINISHED.
                    postResultIfNotInvoked((Result) null);
                }

                // Detaches from the parent, so a later parent cancel skips finished children.
                if (mParent != null) {
                    mParent.removeChild(BasicTask.this);
                }
            }

        };
    }

    public void setThreadPriority(int priority) {
        mThreadPriority = priority;
    }

    public int getThreadPriority() {
        return mThreadPriority;
    }

    /**
     * Allows you to override that the preExecution section shouldn't be called
     */
    protected void setWillPreExecute(boolean will) {
        mWillPreExecute = will;
    }


    /**
     * Allows you to override that the post execution section shouldn't be called
     */
    protected void setWillPostExecute(boolean will) {
        mWillPostExecute = will;
    }

    private void postResultIfNotInvoked(Result result) {
        final boolean wasTaskInvoked = mTaskInvoked.get();
        if (!wasTaskInvoked) {
            postResult(result);
        }
    }

    private Result postResult(Result result) {
        // Without post-execute, finish runs synchronously on the current thread and only sets
        // FINISHED. The result is returned unchanged to become the future's value.
        if (!mWillPostExecute) {
            finish(result);
        } else {
            sHandler.obtainMessage(MESSAGE_POST_RESULT,
                    new TaskMessage<Result>(this, result)).sendToTarget();
        }
        return result;
    }

    /**
     * Returns the current status of this task.
     *
     * @return The current status.
     */
    public final Status getStatus() {
        return mStatus;
    }

    /**
     * Override this method to perform a computation on a background thread. This method can call
     * {@link #publishProgress} to publish updates on the UI thread. Do not catch
     * InterruptedException in your function, this is where the cancel case goes and you must allow
     * that to bubble up through your code.
     *
     * @return A result, defined by the subclass of this task.
     *
     * @see #onPreExecute()
     * @see #onPostExecute
     * @see #publishProgress
     */
    protected abstract Result doInBackground();

    /**
     * Runs on the UI thread before {@link #doInBackground}.
     *
     * @see #onPostExecute
     * @see #doInBackground
     */
    protected void onPreExecute() {
    }

    /**
     * Runs on the UI thread after {@link #doInBackground}. The specified result is the value
     * returned by {@link #doInBackground}.
     *
     * @param result The result of the operation computed by {@link #doInBackground}.
     *
     * @see #onPreExecute
     * @see #doInBackground
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * Runs on the UI thread after {@link #publishProgress} is invoked. The specified values are the
     * values passed to {@link #publishProgress}.
     *
     * @param values The values indicating progress.
     *
     * @see #publishProgress
     * @see #doInBackground
     */
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Runs after {@link #cancel(boolean)} has cancelled the underlying future.
     *
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    protected void onCancelled() {
    }

    /**
     * Returns <tt>true</tt> if this task was cancelled before it completed normally.
     *
     * @return <tt>true</tt> if task was cancelled before it completed
     *
     * @see #cancel(boolean)
     */
    public final boolean isCancelled() {
        return mCancelled.get();
    }

    /**
     * Sets flags only and leaves the futures alone, so long-running subtasks must poll
     * isCancelled(). The parent's lock is taken before the child's.
     */
    protected void setCanceledFlag() {
        this.mCancelled.set(true);
        synchronized (mSubTasks) {
            for (BasicTask<?, ?> sub : mSubTasks) {
                sub.setCanceledFlag();
            }
        }
    }

    /**
     * @param mayInterruptIfRunning indicating if this cancellation should interrupt the thread
     * that is executing this task.
     */
    protected boolean applyCancel(final boolean mayInterruptIfRunning) {
        // onCancelled runs on the calling thread, and only when the future was actually cancelled,
        // not when it was already done.
        boolean cancelled = mFuture.cancel(mayInterruptIfRunning);
        if (cancelled) {
            onCancelled();
        }
        return cancelled;
    }

    /**
     * Marks this task as cancelled. Invoking this method will cause the {@code Future} to return
     * {@code true}. Additionally, calling {@link BasicTask#isCancelled()} will return {@code true}
     * if this method was called before the background calculation has returned. When creating
     * dependent tasks, make sure to account for the cancelled state and if so interrupt your
     * dependent task via cancel()
     * <p/>
     * <p/>
     * If the {@code mayInterruptIfRunning} parameter is true, the worker thread excuting the
     * background method for this task will be interrupted.
     *
     * @param mayInterruptIfRunning {@code true} if the thread executing this task should be
     * interrupted; otherwise, in-progress tasks are allowed to complete.
     *
     * @return {@code false} if the task could not be cancelled, typically because it has already
     * completed; {@code true} otherwise.
     */
    public final boolean cancel(final boolean mayInterruptIfRunning) {
        // The lock stops children being added or removed during the walk. Flags reach the whole
        // subtree, but only direct children have their futures cancelled, and they are cancelled
        // before this task's own future.
        synchronized (mSubTasks) {
            setCanceledFlag();
            for (BasicTask<?, ?> sub : new ArrayList<BasicTask<?, ?>>(mSubTasks)) {
                sub.applyCancel(mayInterruptIfRunning);
            }
        }
        return applyCancel(mayInterruptIfRunning);
    }

    /**
     * Waits if necessary for the computation to complete, and then retrieves its result.
     *
     * @return The computed result.
     *
     * @throws java.util.concurrent.CancellationException If the computation was cancelled.
     * @throws java.util.concurrent.ExecutionException If the computation threw an exception.
     * @throws InterruptedException If the current thread was interrupted while waiting.
     */
    public final Result get() throws InterruptedException, ExecutionException {
        return mFuture.get();
    }

    /**
     * Helper function for getting when you ensure that the underlying future is done.
     */
    public Result getSubed() {
        // Precondition: the future must be done, so get() does not block. Cancellation gives null,
        // and a failure is rethrown as a RuntimeException.
        if (!mFuture.isDone()) {
            throw new RuntimeException("tasks future must be finished before doing getSubed");
        }
        for (; ; ) {
            try {
                return mFuture.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
                if (mFuture.isCancelled()) {
                    return null;
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
                throw new RuntimeException("should not happen", e);
            } catch (CancellationException e) {
                return null;
            }
        }

    }


    /**
     * Waits if necessary for at most the given time for the computation to complete, and then
     * retrieves its result, if available.
     *
     * @param timeout The maximum time to wait.
     * @param unit The time unit of the timeout argument.
     *
     * @return The computed result.
     *
     * @throws java.util.concurrent.CancellationException If the computation was cancelled.
     * @throws java.util.concurrent.ExecutionException If the computation threw an exception.
     * @throws InterruptedException If the current thread was interrupted while waiting.
     * @throws java.util.concurrent.TimeoutException If the wait timed out.
     */
    public final Result get(long timeout, TimeUnit unit)
            throws InterruptedException,
            ExecutionException, TimeoutException {
        return mFuture.get(timeout, unit);
    }


    /**
     * Executes the task with the specified parameters. The task returns itself (this) so that the
     * caller can keep a reference to it.
     * <p/>
     * <p>Note: this function schedules the task on the default thread pool executor.</p>
     *
     * @return This instance of BasicTask.
     *
     * @throws IllegalStateException If {@link #getStatus()} returns either {@link
     * BasicTask.Status#RUNNING} or {@link BasicTask.Status#FINISHED}.
     */
    public final BasicTask<Progress, Result> execute() {
        return executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Executes the task with the specified parameters. The task returns itself (this) so that the
     * caller can keep a reference to it.
     * <p/>
     * <p>Note: if the executor is null, the task runs on the calling thread.</p>
     *
     * @param exec executor to use
     *
     * @return This instance of BasicTask.
     *
     * @throws IllegalStateException If {@link #getStatus()} returns either {@link
     * BasicTask.Status#RUNNING} or {@link BasicTask.Status#FINISHED}.
     */
    public final BasicTask<Progress, Result> executeOnExecutor(Executor exec) {
        if (mStatus != Status.PENDING) {
            switch (mStatus) {
                case RUNNING:
                    throw new IllegalStateException(
                            "Cannot execute task:"
                                    + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException(
                            "Cannot execute task:"
                                    + " the task has already been executed "
                                    + "(a task can be executed only once)");
            }
        }

        // Status is set before onPreExecute, so a nested execute from it throws.
        mStatus = Status.RUNNING;

        // onPreExecute always runs on the main thread. From any other thread it is posted there
        // and the caller blocks until it finishes.
        if (!LibraryLoader.isOnMainThread() && mWillPreExecute) {

            FutureTask<Boolean> preExecutionTask = new FutureTask<Boolean>(
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            onPreExecute();
                            return null;
                        }
                    }
            );

            Handler main = LibraryLoader.mainHandler();
            main.post(preExecutionTask);
            ExecutionException failure = null;
            try {
                // Interrupts during the wait are retried unless the task is cancelled. A cancelled
                // task stops waiting and goes on.
                boolean interrupted = true;
                while (interrupted) {
                    interrupted = false;
                    try {
                        preExecutionTask.get();
                    } catch (InterruptedException e) {
                        interrupted = !isCancelled();
                    }
                }
            } catch (ExecutionException e) {
                failure = e;
            }

            // Once cancelled, a failure in onPreExecute is ignored.
            if (isCancelled()) {
                failure = null;
            }

            if (failure != null) {
                throw new RuntimeException("exception thrown in onPreExecute", failure);
            }
        } else if (mWillPreExecute) {
            onPreExecute();
        }

        // A null executor runs the whole body inside this call. If called on the main thread,
        // onPostExecute still runs later, from the queued message.
        if (exec == null) {
            mOwnsThread = false;
            mFuture.run();
        } else {
            exec.execute(mFuture);
        }
        return this;
    }

    /**
     * Execute this task on the calling thread as a child of the given task. If the parent is
     * cancelled, the child will be cancelled as well.
     */
    public void executeAsSubTask(BasicTask<?, ?> parent) {
        // The child is registered before the cancel check, so a parent cancelled after this point
        // also reaches it through its list.
        parent.addChild(this);
        if (parent.isCancelled()) {
            // A child of a cancelled parent is flagged as cancelled before it runs. onPreExecute
            // still runs, but doInBackground is skipped.
            setCanceledFlag();
        }
        executeOnExecutor(null);
    }

    private void addChild(BasicTask<?, ?> child) {
        synchronized (mSubTasks) {
            child.mParent = this;
            mSubTasks.add(child);
        }
    }

    private void removeChild(BasicTask<?, ?> child) {
        synchronized (mSubTasks) {
            mSubTasks.remove(child);
        }
    }

    /**
     * This method can be invoked from {@link #doInBackground} to publish updates on the UI thread
     * while the background computation is still running. Each call to this method will trigger the
     * execution of {@link #onProgressUpdate} on the UI thread.
     *
     * @param values The progress values to update the UI with.
     *
     * @see #onProgressUpdate
     * @see #doInBackground
     */
    protected final void publishProgress(Progress... values) {
        // Progress is dropped once the task is cancelled.
        if (!isCancelled()) {
            sHandler.obtainMessage(MESSAGE_POST_PROGRESS,
                    new TaskMessage<Progress>(this, values)).sendToTarget();
        }
    }

    /**
     * FINISHED is set only after onPostExecute returns.
     */
    private void finish(Result result) {
        if (mWillPostExecute) {
            onPostExecute(result);
        }
        mStatus = Status.FINISHED;
    }

    private static abstract class WorkerCallable<Result> implements Callable<Result> {

    }

    private static class ResultHandler extends Handler {
        public ResultHandler() {
            super(Looper.getMainLooper());
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            TaskMessage<?> result = (TaskMessage<?>) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // There is only one result
                    result.task.finish(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }

    /**
     * A result is posted as a one-element array; progress is posted as the whole varargs array.
     */
    private static class TaskMessage<Data> {
        final Data[] data;
        final BasicTask task;

        @SafeVarargs
        TaskMessage(BasicTask task, final Data... data) {
            this.task = task;
            this.data = data;
        }
    }
}
