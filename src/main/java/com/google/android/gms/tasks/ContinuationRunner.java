/*
 * Runs a continuation on a task's result and settles the shared TaskCompletion with the outcome: a
 * thrown failure becomes an exception, cancellation becomes canceled, and a returned task's
 * outcome is relayed through success, failure and canceled listeners on the main-thread executor.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.CancellationException;

final class ContinuationRunner implements Runnable {
    private final TaskCompletion completion;
    private final Task task;

    ContinuationRunner(TaskCompletion completion, Task task) {
        this.completion = completion;
        this.task = task;
    }

    @Override
    public final void run() {
        Task next;
        try {
            next = completion.continuation.then(task.getResult());
        } catch (RuntimeExecutionException e) {
            // Unwrap the cause so the completion fails with the original exception, not the
            // wrapper; a cause that is not an Exception keeps the wrapper.
            if (e.getCause() instanceof Exception) {
                completion.setException((Exception) e.getCause());
                return;
            }
            completion.setException(e);
            return;
        } catch (CancellationException e) {
            completion.setCanceled();
            return;
        } catch (Exception e) {
            completion.setException(e);
            return;
        }
        // A null result has no outcome to forward, so the completion fails instead.
        if (next == null) {
            completion.setException(new NullPointerException("Continuation returned null"));
            return;
        }
        // Forward the outcome of the returned task to the completion
        next.addOnSuccessListener(TaskExecutors.MAIN_THREAD, (OnSuccessListener) completion);
        next.addOnFailureListener(TaskExecutors.MAIN_THREAD, (OnFailureListener) completion);
        next.addOnCanceledListener(TaskExecutors.MAIN_THREAD, (OnCanceledListener) completion);
    }
}
