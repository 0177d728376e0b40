/*
 * Robolectric tests for the saved-state controller, the view-tree owner tag, the sign-in cache and
 * the collection toArray helpers. Owner pairs a lifecycle with a controller, so restore, save and
 * attach can be driven by hand.
 */
package app.savedstate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import app.support.CollectionsKtKt;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** app.savedstate, R.SignInCache and app.support, each through its own calls. */
@RunWith(RobolectricTestRunner.class)
public class SavedStateAndSupportTest {

    static final class Owner implements SavedStateOwner {
        /**
         * createUnsafe skips the main-thread checks that LifecycleRegistry otherwise makes.
         */
        final LifecycleRegistry lifecycle = LifecycleRegistry.createUnsafe(this);
        final SavedStateRegistryController controller = SavedStateRegistryController.create(this);
        @NonNull @Override public Lifecycle getLifecycle() { return lifecycle; }
        @Override public SavedStateRegistry getSavedStateRegistry() { return controller.getSavedStateRegistry(); }
    }

    @Test
    public void controllerCarriesRestoredStateIntoTheNextSave() {
        Owner first = new Owner();
        // Restoring null and then saving writes one entry into saved; its key is read back from
        // keySet, so the test needn't name it.
        first.controller.performRestore(null);
        Bundle saved = new Bundle();
        first.controller.performSave(saved);

        Owner second = new Owner();
        Bundle withState = new Bundle(saved);
        // text added under that key becomes state that the second owner restores but no provider
        // consumes, so the next save must still carry it.
        withState.getBundle(saved.keySet().iterator().next()).putString("text", "kept");
        second.controller.performRestore(withState);
        second.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        // Moving to CREATED leaves no observer on the lifecycle.
        assertEquals(0, second.lifecycle.getObserverCount());
        Bundle again = new Bundle();
        second.controller.performSave(again);
        assertEquals("kept", again.getBundle(saved.keySet().iterator().next()).getString("text"));

        // Attaching after a restore is out of order and throws.
        assertThrows(IllegalStateException.class, second.controller::performAttach);
        View view = new View(RuntimeEnvironment.getApplication());
        ViewTreeSavedStateOwners.set(view, second);
        assertSame(second, view.getTag(TagKeys.viewTreeOwnerTagId));
    }

    @Test
    public void signInCacheReadsTheStoredAccount() {
        Context context = RuntimeEnvironment.getApplication();
        // The default-account key names id 42, and the account entry for that id holds the JSON
        // the cache parses.
        context.getSharedPreferences("com.google.android.gms.signin", 0).edit()
                .putString("defaultGoogleSignInAccount", "42")
                .putString("googleSignInAccount:42", "{\"id\":\"42\",\"email\":\"cook@example.org\","
                        + "\"expirationTime\":\"1\",\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[\"email\"]}")
                .commit();
        assertEquals("cook@example.org", R.SignInCache.getInstance(context).getDefaultSignInAccount().getEmail());
        // Corrupt JSON for the same id makes getDefaultSignInAccount return null instead of
        // throwing.
        context.getSharedPreferences("com.google.android.gms.signin", 0).edit()
                .putString("googleSignInAccount:42", "{broken").commit();
        assertNull(R.SignInCache.getInstance(context).getDefaultSignInAccount());
    }

    @Test
    public void toArrayFollowsTheIteratorNotTheReportedSize() {
        List<String> items = Arrays.asList("a", "b", "c");
        // size() reports 2 while the iterator yields 3; toArray follows the iterator and returns
        // all three.
        AbstractCollection<String> understated = new AbstractCollection<String>() {
            @Override public Iterator<String> iterator() { return items.iterator(); }
            @Override public int size() { return 2; }
        };
        assertArrayEquals(new Object[] {"a", "b", "c"}, CollectionsKtKt.toArray(understated));
        Object[] target = {"x", "x", "x", "x"};
        // A target larger than the content is filled and returned as the same array, with null
        // written just after the last element, as Collection.toArray specifies.
        assertSame(target, CollectionsKtKt.toArray(items, target));
        assertArrayEquals(new Object[] {"a", "b", "c", null}, target);
    }
}
