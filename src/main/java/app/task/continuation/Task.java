package app.task.continuation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/**
 * A result that is settled once, by setResult, setException or setCanceled. Listeners added before
 * that run on their executor when it happens; listeners added after run on their executor at once.
 */
class Task<TResult> {
    private final Object lock = new Object();
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private boolean canceled;
    private TResult result;
    private Exception exception;

    /**
     * Returns the result of a task that succeeded. A failed task throws ExecutionFailure with its
     * exception as the cause, a canceled one CancellationException, and one not yet settled
     * IllegalStateException.
     */
    TResult getResult() {
        synchronized (lock) {
            if (!complete)
                throw new IllegalStateException("Task is not yet complete");
            if (canceled)
                throw new CancellationException("Task was canceled");
            if (exception != null)
                throw new ExecutionFailure(exception);
            return result;
        }
    }

    Task<TResult> addOnSuccessListener(Executor executor, final OnSuccessListener<? super TResult> listener) {
        addListener(executor, new Runnable() {
            @Override
            public void run() {
                if (!canceled && exception == null)
                    listener.onSuccess(result);
            }
        });
        return this;
    }

    Task<TResult> addOnFailureListener(Executor executor, final OnFailureListener listener) {
        addListener(executor, new Runnable() {
            @Override
            public void run() {
                if (exception != null)
                    listener.onFailure(exception);
            }
        });
        return this;
    }

    Task<TResult> addOnCanceledListener(Executor executor, final OnCanceledListener listener) {
        addListener(executor, new Runnable() {
            @Override
            public void run() {
                if (canceled)
                    listener.onCanceled();
            }
        });
        return this;
    }

    void setResult(TResult result) {
        List<Runnable> listeners;
        synchronized (lock) {
            listeners = settle();
            this.result = result;
        }
        runAll(listeners);
    }

    void setException(Exception exception) {
        List<Runnable> listeners;
        synchronized (lock) {
            listeners = settle();
            this.exception = exception;
        }
        runAll(listeners);
    }

    void setCanceled() {
        List<Runnable> listeners;
        synchronized (lock) {
            listeners = settle();
            this.canceled = true;
        }
        runAll(listeners);
    }

    /**
     * Marks the task complete and hands back the listeners waiting for it. Called under the lock.
     */
    private List<Runnable> settle() {
        if (complete)
            throw new IllegalStateException("Task is already complete");
        complete = true;
        List<Runnable> listeners = new ArrayList<>(pending);
        pending.clear();
        return listeners;
    }

    private void addListener(final Executor executor, final Runnable action) {
        synchronized (lock) {
            if (!complete) {
                pending.add(new Runnable() {
                    @Override
                    public void run() {
                        executor.execute(action);
                    }
                });
                return;
            }
        }
        executor.execute(action);
    }

    private void runAll(List<Runnable> listeners) {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
