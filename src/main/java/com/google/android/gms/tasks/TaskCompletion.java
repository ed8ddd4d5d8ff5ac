/*
 * Exposes one Task that is settled only once, either directly through setException and setCanceled
 * or as a listener on a follow-on task whose success, failure or cancellation it forwards
 * unchanged. Cancellation never touches the completion source itself; it goes through the token
 * source that the completion source was built with.
 */
package com.google.android.gms.tasks;

/**
 * The task of a continuation's outcome. ContinuationRunner settles it from what the continuation
 * throws or returns; when it returns a next task, this listens to that task and takes its outcome.
 */
class TaskCompletion<TResult, TContinuationResult>
        implements OnSuccessListener<TContinuationResult>, OnFailureListener, OnCanceledListener {

    final SuccessContinuation<TResult, TContinuationResult> continuation;
    private final CancellationTokenSource cancellation = new CancellationTokenSource();
    /**
     * Bound to the cancellation token, so canceling the token source cancels this task unless the
     * task has already completed.
     */
    private final TaskCompletionSource<TContinuationResult> source = new TaskCompletionSource<>(cancellation.getToken());

    TaskCompletion(SuccessContinuation<TResult, TContinuationResult> continuation) {
        this.continuation = continuation;
    }

    Task<TContinuationResult> getTask() {
        return source.getTask();
    }

    void setException(Exception e) {
        source.setException(e);
    }

    void setCanceled() {
        cancellation.cancel();
    }

    @Override
    public void onSuccess(TContinuationResult result) {
        source.setResult(result);
    }

    @Override
    public void onFailure(Exception e) {
        setException(e);
    }

    @Override
    public void onCanceled() {
        setCanceled();
    }
}
