package app.device;

import app.coroutines.CompletableTask;
import app.coroutines.Task;
import app.coroutines.TaskDispatchers;
import app.coroutines.TaskExceptionHandler;
import app.coroutines.TaskScope;
import app.coroutines.TaskScopes;
import app.coroutines.Tasks;
import app.functions.BinaryCallback;

import app.support.DefaultArgsMarker;

/**
 * Holder for a coroutine scope whose errors are logged and passed
 * to an optional callback.
 *
 * Use [cancel] to cancel the scope's job.
 */
public final class ScopeHolder {

    private static final ConstructorMarker marker = new ConstructorMarker(null);
    
    /**
     * Each holder owns one job. cancel() cancels it, and the scope is built on it.
     */
    private final CompletableTask job = Tasks.newTask(null, 1, null);

    private final TaskExceptionHandler exceptionHandler;

    private final TaskScope scope;

    public ScopeHolder(BinaryCallback onError, int mask, DefaultArgsMarker defaultArgsMarker) {
        // Bit 0 of mask drops onError to null, so errors are only logged.
        this((mask & 1) != 0 ? null : onError);
    }

    public ScopeHolder(BinaryCallback onError) {
        TaskExceptionHandler handler = new LoggingExceptionHandler(TaskExceptionHandler.KEY, onError);
        this.exceptionHandler = handler;
        // The scope context combines the job, the dispatcher and the logging handler.
        this.scope = TaskScopes.create(this.job.plus(TaskDispatchers.dispatcher()).plus(handler));
    }

    public final TaskScope getScope() {
        return this.scope;
    }

    public final void cancel() {
        Task.Defaults.cancel(this.job, null, 1, null);
    }

    private static final class ConstructorMarker {
        private ConstructorMarker() {
        }

        public ConstructorMarker(DefaultArgsMarker defaultArgsMarker) {
            this();
        }
    }
}
