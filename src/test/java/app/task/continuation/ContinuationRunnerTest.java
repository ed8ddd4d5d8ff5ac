package app.task.continuation;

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
    private static TaskCompletion<String, String> run(TaskCompletion.Continuation<String, String> continuation) {
        Task<String> source = new Task<>();
        source.setResult("a");
        TaskCompletion<String, String> completion = new TaskCompletion<>(continuation);
        new ContinuationRunner(completion, source).run();
        return completion;
    }

    @Test
    public void nextTaskSucceeds() {
        final Task<String> next = new Task<>();
        TaskCompletion<String, String> completion = run(result -> next);
        next.setResult("b");
        assertThrows(IllegalStateException.class, completion::getResult);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b", completion.getResult());
    }

    @Test
    public void nextTaskFails() {
        final Task<String> next = new Task<>();
        TaskCompletion<String, String> completion = run(result -> next);
        IOException failure = new IOException("next failed");
        next.setException(failure);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(failure, assertThrows(ExecutionFailure.class, completion::getResult).getCause());
    }

    @Test
    public void executionFailureReportsItsCause() {
        final IllegalArgumentException cause = new IllegalArgumentException("bad");
        TaskCompletion<String, String> completion = run(result -> {
            throw new ExecutionFailure(cause);
        });
        assertSame(cause, assertThrows(ExecutionFailure.class, completion::getResult).getCause());
    }

    @Test
    public void cancellationCancels() {
        TaskCompletion<String, String> completion = run(result -> {
            throw new CancellationException();
        });
        assertThrows(CancellationException.class, completion::getResult);
    }

    @Test
    public void nullTaskFails() {
        TaskCompletion<String, String> completion = run(result -> null);
        assertTrue(assertThrows(ExecutionFailure.class, completion::getResult).getCause() instanceof NullPointerException);
    }
}
