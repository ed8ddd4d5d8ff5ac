package app.task.continuation;

/**
 * The task of a continuation's outcome. ContinuationRunner settles it from what the continuation
 * throws or returns; when it returns a next task, this listens to that task and takes its outcome.
 */
class TaskCompletion<TResult, TContinuationResult> extends Task<TContinuationResult>
        implements OnSuccessListener<TContinuationResult>, OnFailureListener, OnCanceledListener {

    final Continuation<TResult, TContinuationResult> continuation;

    TaskCompletion(Continuation<TResult, TContinuationResult> continuation) {
        this.continuation = continuation;
    }

    @Override
    public void onSuccess(TContinuationResult result) {
        setResult(result);
    }

    @Override
    public void onFailure(Exception e) {
        setException(e);
    }

    @Override
    public void onCanceled() {
        setCanceled();
    }

    /**
     * Turns the result of one task into the next task.
     */
    interface Continuation<TResult, TContinuationResult> {
        Task<TContinuationResult> apply(TResult result) throws Exception;
    }
}
