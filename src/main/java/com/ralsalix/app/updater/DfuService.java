/*
 * Runs firmware updates through the Nordic DFU library's base service, overriding only its debug
 * and notification hooks.
 */
package com.ralsalix.app.updater;

import android.util.Log;

import androidx.core.app.NotificationCompat;

import kotlin.jvm.internal.Intrinsics;

import no.nordicsemi.android.dfu.DfuBaseService;

public final class DfuService extends DfuBaseService {
   @Override
   protected boolean isDebug() {
      return super.isDebug();
   }

   @Override
   protected Class getNotificationTarget() {
      Log.d("DfuService", "getNotificationTarget");
      return NotificationActivity.class;
   }

   @Override
   protected void updateForegroundNotification( NotificationCompat.Builder builder) {
      Intrinsics.checkNotNullParameter(builder, "builder");
      Log.d("DfuService", "updateForegroundNot");
      // Only logs, then leaves the library's notification unchanged.
      super.updateForegroundNotification(builder);
   }
}
