package app.task.continuation;

/**
 * Wraps the cause of a failed task. Task.getResult throws it for a failed task, and a continuation
 * may throw it to fail with the cause inside.
 */
class ExecutionFailure extends RuntimeException {

    ExecutionFailure(Throwable cause) {
        super(cause);
    }
}
