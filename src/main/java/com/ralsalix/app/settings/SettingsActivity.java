/*
 * Hosts the settings screens in one container. On a fresh start onCreate adds the first
 * SettingsFragment. Later screens arrive through showFragment, which replaces the current one with
 * animations and a back-stack entry, so Back returns to the previous screen. A static Launcher
 * starts the activity from any context.
 */
package com.ralsalix.app.settings;

import com.ralsalix.app.R;
import com.ralsalix.app.base.BaseActivity;

import app.settings.SettingsFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SettingsActivity extends BaseActivity {
   public static final SettingsActivity.Launcher Companion = new SettingsActivity.Launcher((DefaultConstructorMarker)null);

   /**
    * enter and exit are animation resources for the replace, and the fragment's class name becomes
    * its tag. commitAllowingStateLoss lets the swap run even after the activity's state has been
    * saved, at the risk of the change being lost if the activity is later restored.
    */
   public final void showFragment( Fragment fragment,  int enter,  int exit) {
      Intrinsics.checkNotNullParameter(fragment, "fragment");
      FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
      transaction.setCustomAnimations(enter, exit);
      transaction.replace(R.id.settingsContainer, (Fragment)fragment, fragment.getClass().getName());
      transaction.addToBackStack((String)null);
      transaction.commitAllowingStateLoss();
   }

   @Override
   protected void onCreate( Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_settings);
      // On recreation the fragment manager restores the existing fragment itself, so adding
      // another here would stack a second copy in the container.
      if (savedInstanceState == null) {
         FragmentManager fragmentManager = this.getSupportFragmentManager();
         Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
         FragmentTransaction transaction = fragmentManager.beginTransaction();
         Intrinsics.checkNotNullExpressionValue(transaction, "beginTransaction()");
         transaction.setReorderingAllowed(true);
         transaction.add(R.id.settingsContainer, (Fragment) (new SettingsFragment()));
         transaction.commit();
      }

   }

   public static final void start( Context context) {
      Companion.start(context);
   }

   public static final class Launcher {
      private Launcher() {
      }

      public final void start( Context context) {
         Intrinsics.checkNotNullParameter(context, "context");
         Intent intent = new Intent(context, SettingsActivity.class);
         context.startActivity(intent);
      }

      public Launcher(DefaultConstructorMarker marker) {
         this();
      }
   }
}
