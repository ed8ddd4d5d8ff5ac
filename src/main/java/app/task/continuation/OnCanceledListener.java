package app.task.continuation;

/**
 * Called when a task was canceled.
 */
interface OnCanceledListener {
    void onCanceled();
}
