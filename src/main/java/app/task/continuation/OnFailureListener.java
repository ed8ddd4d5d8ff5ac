package app.task.continuation;

/**
 * Called with the exception of a task that failed.
 */
interface OnFailureListener {
    void onFailure(Exception e);
}
