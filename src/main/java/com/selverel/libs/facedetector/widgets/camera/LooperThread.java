/*
 * Runs a dedicated thread with its own Looper and exposes it as an Executor. start() launches the
 * thread and blocks until beginLooper has created the Looper and Handler, which it signals by
 * running a FutureTask. execute posts to that Handler, and executeSync either runs inline on the
 * looper thread or waits for a posted task. quit, close and finalize stop the Looper once. start()
 * must return before execute or quit are used.
 */
package com.selverel.libs.facedetector.widgets.camera;

import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

public class LooperThread implements Closeable, Executor {
    private boolean mDestroyed=false;
    /**
     * Used as a one-shot latch: its value is true once beginLooper runs it.
     */
    private FutureTask<Boolean> mReadyTask;

    private Thread mThread;

    private Looper mLooper;
    private Handler mHandler;

    // blocks until it has been set up
    public boolean start() {
        mReadyTask=new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return true;
            }
        });
        mThread=new Thread(new Runnable() {
            @Override
            public void run() {
                beginLooper();
            }
        }, "LooperThread");
        mThread.start();

        while(true) {
            boolean ok=false;
            try{
                // get() blocks until beginLooper runs the task. An interrupt is re-flagged and the
                // wait retried, and an execution failure leaves ok false, which becomes a
                // RuntimeException.
                ok=mReadyTask.get();
            }catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                continue;
            }
            catch (ExecutionException e) {

            }
            if(!ok) {throw new RuntimeException("Could not start looper thread");}
            return ok;
        }

    }

    /**
     * Runs on the new thread: the Looper and Handler must be created there before the latch
     * releases start().
     */
    private void beginLooper() {
        Looper.prepare();
        mLooper=Looper.myLooper();
        mHandler=new Handler(mLooper);

        // tell start() that the looper is set up
        mReadyTask.run();
        // Blocks this thread, dispatching posted work until quit() stops the Looper.
        Looper.loop();

    }
    public void quit()
    {
        // The flag makes repeated calls from quit, close and finalize harmless.
        if(mDestroyed)return;
        mLooper.quit();
        mDestroyed=true;
    }

    @Override
    public void execute(Runnable runnable) {
        mHandler.post(runnable);
    }

    // todo: guarded member?
    public boolean isMyThread() {
        if(mThread==null)
            return false;
        if(Thread.currentThread().equals(mThread))
            return true;
        return false;
    }

    // if current thread is looper thread, then simply run, otherwise it spins until its runnable is finished
    public void executeSync(final Runnable run) {
        // Running inline is needed here, because posting from the looper thread and then waiting
        // would block the only thread that could run the task.
        if(isMyThread()) { run.run(); return;}

        FutureTask<Void> task=new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                run.run();
                return null;
            }
        });
        // Wrapping in a FutureTask lets an exception from the runnable reach this caller as
        // ExecutionException, which is rethrown as a RuntimeException.
        execute(task);
        while(true) {
            try {
                task.get();
                break;
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }

        }

    }


    @Override
    public void finalize() throws Throwable {
        quit();
        super.finalize();
    }


    @Override
    public void close() {
        quit();
    }
}
