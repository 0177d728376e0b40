/*
 * Reads the default Google sign-in account from a process-wide cache kept in shared preferences.
 * getInstance lazily creates a single instance under a static lock, bound to the application
 * context. getDefaultSignInAccount then makes two lookups through getFromStore: first the stored
 * account id, then the JSON saved under a key built from that id. It parses that JSON into an
 * account. Every preference read is guarded by the instance's own lock.
 */
package R;

import com.google.android.gms.common.internal.Preconditions;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class SignInCache {
   private static SignInCache instance;
   private static final Lock instanceLock = new ReentrantLock();
   private final SharedPreferences preferences;
   private final Lock lock = new ReentrantLock();

   SignInCache(Context context) {
      this.preferences = context.getSharedPreferences("com.google.android.gms.signin", 0);
   }

   /**
    * Joins the two parts with a colon, so ("googleSignInAccount", "42") gives
    * "googleSignInAccount:42".
    */
   private static final String buildKey(String prefix, String suffix) {
      return prefix + ":" + suffix;
   }

   public static SignInCache getInstance(Context context) {
      Preconditions.checkNotNull(context);
      instanceLock.lock();

      SignInCache cache;
      try {
         if (instance == null) {
            // Holding the application context rather than the caller's avoids keeping an Activity
            // alive. Later calls ignore their context argument.
            instance = new SignInCache(context.getApplicationContext());
         }

         cache = instance;
      } finally {
         instanceLock.unlock();
      }

      return cache;
   }

   public GoogleSignInAccount getDefaultSignInAccount() {
      String accountId = this.getFromStore("defaultGoogleSignInAccount");
      GoogleSignInAccount account;
      if (!TextUtils.isEmpty(accountId)) {
         String accountJson = this.getFromStore(buildKey("googleSignInAccount", accountId));
         if (accountJson != null) {
            try {
               // A JSON parse failure falls through to the null result, the same as a missing id
               // or missing JSON.
               account = GoogleSignInAccount.zab(accountJson);
               return account;
            } catch (JSONException e) {
            }
         }
      }

      account = null;
      return account;
   }

   protected final String getFromStore(String key) {
      this.lock.lock();

      String value;
      try {
         // Returns null when the key is absent.
         value = this.preferences.getString(key, null);
      } finally {
         this.lock.unlock();
      }

      return value;
   }
}
