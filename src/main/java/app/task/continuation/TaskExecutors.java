package app.task.continuation;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

final class TaskExecutors {

    /**
     * Posts each command to the main looper, so it runs on the Android main thread.
     */
    static final Executor MAIN_THREAD = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    private TaskExecutors() {
    }
}
