package app.task.continuation;

/**
 * Called with the result of a task that succeeded.
 */
interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
