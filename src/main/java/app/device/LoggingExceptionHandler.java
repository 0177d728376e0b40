/*
 * Coroutine exception handler that logs each uncaught coroutine failure, with its context, under
 * the tag "MainScope". It then forwards the context and the throwable to an optional callback.
 */
package app.device;

import android.util.Log;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineExceptionHandler;

public final class LoggingExceptionHandler
        extends AbstractCoroutineContextElement
        implements CoroutineExceptionHandler {
    /**
     * May be null; in that case failures are only logged.
     */
    final Function2 onError;

    public LoggingExceptionHandler(CoroutineExceptionHandler.Key key, Function2 onError) {
        super(key);
        this.onError = onError;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        Log.e("MainScope", "Error has occurred! " + context, exception);
        Function2 callback = this.onError;
        if (callback != null) {
            callback.invoke(context, exception);
        }
    }
}
