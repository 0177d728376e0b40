package com.ralsalix.app.settings;

import base.BaseActivity;

import app.settings.SettingsFragment;
import app.support.Checks;
import app.support.DefaultConstructorMarker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import fragment.Fragment;
import fragment.FragmentManager;
import fragment.FragmentTransaction;

import res.IdRes;
import res.LayoutIds;

public final class SettingsActivity extends BaseActivity {
   public static final SettingsActivity.Launcher Companion = new SettingsActivity.Launcher((DefaultConstructorMarker)null);

   /**
    * Replaces whatever the container holds, tagged with the fragment's class name, and records the
    * change on the back stack so Back restores the previous fragment. commitAllowingStateLoss lets
    * this run after state is saved, but such a change can be lost on restore.
    */
   public final void showFragment( Fragment fragment,  int enter,  int exit) {
      Checks.checkNotNullParameter(fragment, "fragment");
      FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
      transaction.setCustomAnimations(enter, exit);
      transaction.replace(IdRes.settingsContainer, (Fragment)fragment, fragment.getClass().getName());
      transaction.addToBackStack((String)null);
      transaction.commitAllowingStateLoss();
   }

   @Override
   protected void onCreate( Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(LayoutIds.activity_settings);
      // Runs only on first creation. On recreation the FragmentManager restores the fragment
      // itself, and adding it here would stack a second copy.
      if (savedInstanceState == null) {
         FragmentManager fragmentManager = this.getSupportFragmentManager();
         Checks.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
         FragmentTransaction transaction = fragmentManager.beginTransaction();
         Checks.checkNotNullExpressionValue(transaction, "beginTransaction()");
         transaction.setReorderingAllowed(true);
         transaction.add(IdRes.settingsContainer, (Fragment) (new SettingsFragment()));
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
         Checks.checkNotNullParameter(context, "context");
         Intent intent = new Intent(context, SettingsActivity.class);
         context.startActivity(intent);
      }

      public Launcher(DefaultConstructorMarker marker) {
         this();
      }
   }
}
