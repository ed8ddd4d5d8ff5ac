/*
 * Declares work that is run against a Task and can be cancelled.
 */
package com.google.android.gms.tasks;

interface CancellableTask<TResult> {
    void execute(Task<TResult> task);

    void cancel();
}
