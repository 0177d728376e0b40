/*
 * Owns a coroutine scope that runs on the main dispatcher under a supervisor job, with a
 * LoggingExceptionHandler installed. The supervisor job keeps one child's failure from cancelling
 * its siblings. The handler logs such failures and passes them to the optional callback. cancel
 * stops the job, and with it every coroutine launched in the scope; getScope still returns that
 * same, now cancelled, scope.
 */
package app.device;

import java.util.concurrent.CancellationException;

import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Holder for a coroutine scope whose errors are logged and passed
 * to an optional callback.
 *
 * Use [cancel] to cancel the scope's job.
 */
public final class ScopeHolder {

    private static final ConstructorMarker marker = new ConstructorMarker(null);
    
    private final CompletableJob job = SupervisorKt.SupervisorJob(null);

    private final CoroutineExceptionHandler exceptionHandler;

    private final CoroutineScope scope;

    /**
     * Default-argument bridge: bit 1 of mask means onError was omitted, so it becomes null.
     */
    public ScopeHolder(Function2 onError, int mask, DefaultConstructorMarker defaultArgsMarker) {
        this((mask & 1) != 0 ? null : onError);
    }

    public ScopeHolder(Function2 onError) {
        CoroutineExceptionHandler handler = new LoggingExceptionHandler(CoroutineExceptionHandler.Key, onError);
        this.exceptionHandler = handler;
        // The job, the main dispatcher and the handler combine into one context, which is why
        // cancelling the job is enough for cancel.
        this.scope = CoroutineScopeKt.CoroutineScope(this.job.plus(Dispatchers.getMain()).plus(handler));
    }

    public final CoroutineScope getScope() {
        return this.scope;
    }

    public final void cancel() {
        this.job.cancel((CancellationException) null);
    }

    private static final class ConstructorMarker {
        private ConstructorMarker() {
        }

        public ConstructorMarker(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }
    }
}
