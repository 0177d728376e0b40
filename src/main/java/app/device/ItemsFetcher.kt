/*
 * Keeps a set of selected items and reports new items at once, but reports removed items only when
 * the pending set is committed. select adds an item to both sets, and commitPending reports every
 * selected item that was not selected again since the last commit, then makes the pending set the
 * new selection. Optional polling commits every three seconds. Work runs on Dispatchers.Main under
 * a SupervisorJob, with failures logged by the exception handler. close clears the sets and
 * cancels the scope.
 */
package app.device

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ItemsFetcher : CoroutineScope {

    var listener: ItemsListener? = null

    private val selectedItems = HashSet<Any>()
    /**
     * Items selected since the last commit; it becomes the whole selection on the next commit.
     */
    private val pendingItems = HashSet<Any>()
    private var pollingJob: Job? = null
    private val exceptionHandler = ItemsExceptionHandler(CoroutineExceptionHandler)
    /**
     * With a SupervisorJob, a failing child coroutine does not cancel its siblings or the scope.
     */
    private val job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job + exceptionHandler

    interface ItemsListener {
        fun onItemAdded(item: Any)
        fun onItemRemoved(item: Any)
    }

    /**
     * The key passed in is the CoroutineExceptionHandler companion, so coroutines find this
     * element as their exception handler.
     */
    private class ItemsExceptionHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.e(TAG, "Error has occurred! $context", exception)

        }
    }

    fun select(item: Any) {
        launch(coroutineContext) {
            if (!selectedItems.contains(item)) {
                selectedItems.add(item)
                listener?.onItemAdded(item)
            }

            pendingItems.add(item)
        }
    }

    fun commitPending() {
        launch(coroutineContext) {
            listener?.apply {
                // With selected {a, b} and pending {b}, only a is reported as removed, and the
                // selection becomes {b}.
                selectedItems.asSequence().filter { !pendingItems.contains(it) }.forEach {
                    onItemRemoved(it)
                }
            }

            selectedItems.clear()
            selectedItems.addAll(pendingItems)
            pendingItems.clear()
        }
    }

    fun reset() {
        launch(coroutineContext) {
            clearSets()
        }
    }

    fun startPolling(enabled: Boolean) {
        // Cancels any earlier loop first, so at most one polling loop runs.
        pollingJob?.cancel()

        if (enabled) {
            pollingJob = launch(coroutineContext) {
                // The loop stops after 100000 rounds of 3 s, about 83 hours.
                for (i in 0 until 100000) {
                    commitPending()
                    delay(3000)
                }
            }
        }
    }

    fun close() {
        clearSets()

        listener = null

        // After this the job is cancelled, so coroutines launched later by select, commitPending
        // or reset do not run.
        coroutineContext.cancel()
    }

    private fun clearSets() {
        selectedItems.clear()
        pendingItems.clear()
    }

    private companion object {
        private const val TAG = "ItemsFetcher"
    }

}
