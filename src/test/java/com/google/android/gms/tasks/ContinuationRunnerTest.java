/*
 * Drives ContinuationRunner directly on a source task that has already succeeded, and checks how
 * each outcome of the continuation reaches the TaskCompletion's task. Outcomes that come from the
 * next task arrive through listeners on the main looper, so those tests idle the looper before
 * reading; outcomes settled while the continuation runs can be read at once.
 */
package com.google.android.gms.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.CancellationException;

@RunWith(RobolectricTestRunner.class)
public class ContinuationRunnerTest {

    /**
     * Runs the continuation on a source task that succeeded with "a", then lets the main looper
     * deliver whatever the next task reports.
     */
    private static Task<String> run(SuccessContinuation<String, String> continuation) {
        TaskCompletion<String, String> completion = new TaskCompletion<>(continuation);
        new ContinuationRunner(completion, Tasks.forResult("a")).run();
        return completion.getTask();
    }

    @Test
    public void nextTaskSucceeds() {
        final TaskCompletionSource<String> next = new TaskCompletionSource<>();
        Task<String> completion = run(result -> next.getTask());
        next.setResult("b");
        // Before the looper runs, the listener has not yet forwarded "b", so the task is still
        // incomplete and getResult throws IllegalStateException.
        assertThrows(IllegalStateException.class, completion::getResult);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b", completion.getResult());
    }

    @Test
    public void nextTaskFails() {
        final TaskCompletionSource<String> next = new TaskCompletionSource<>();
        Task<String> completion = run(result -> next.getTask());
        IOException failure = new IOException("next failed");
        next.setException(failure);
        shadowOf(Looper.getMainLooper()).idle();
        // The next task's exception is forwarded unchanged, so getResult wraps that very instance.
        assertSame(failure, assertThrows(RuntimeExecutionException.class, completion::getResult).getCause());
    }

    @Test
    public void executionFailureReportsItsCause() {
        final IllegalArgumentException cause = new IllegalArgumentException("bad");
        Task<String> completion = run(result -> {
            throw new RuntimeExecutionException(cause);
        });
        // A RuntimeExecutionException thrown by the continuation is unwrapped: the task fails with
        // its cause, not with the wrapper.
        assertSame(cause, assertThrows(RuntimeExecutionException.class, completion::getResult).getCause());
    }

    @Test
    public void cancellationCancels() {
        Task<String> completion = run(result -> {
            throw new CancellationException();
        });
        shadowOf(Looper.getMainLooper()).idle();
        // On a canceled task, getResult throws CancellationException rather than
        // RuntimeExecutionException.
        assertThrows(CancellationException.class, completion::getResult);
    }

    @Test
    public void nullTaskFails() {
        Task<String> completion = run(result -> null);
        // Returning a null task fails the result with a NullPointerException instead of leaving it
        // pending.
        assertTrue(assertThrows(RuntimeExecutionException.class, completion::getResult).getCause() instanceof NullPointerException);
    }
}
