package app.device;

import android.util.Log;

import app.context.BaseContextElement;
import app.context.TaskContext;
import app.coroutines.TaskExceptionHandler;
import app.functions.BinaryCallback;

public final class LoggingExceptionHandler
        extends BaseContextElement
        implements TaskExceptionHandler {
    final BinaryCallback onError;

    public LoggingExceptionHandler(TaskExceptionHandler.Key key, BinaryCallback onError) {
        super(key);
        this.onError = onError;
    }

    @Override
    public void handleException(TaskContext context, Throwable exception) {
        Log.e("MainScope", "Error has occurred! " + context, exception);
        BinaryCallback callback = this.onError;
        if (callback != null) {
            callback.invoke(context, exception);
        }
    }
}
