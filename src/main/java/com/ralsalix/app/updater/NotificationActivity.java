package com.ralsalix.app.updater;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.devices.db.Device;

import device.protocol.DeviceModel;

import kotlin.jvm.internal.Intrinsics;

import no.nordicsemi.android.dfu.DfuBaseService;

public final class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
       super.onCreate(bundle);
       // When this is the task root, the app is not already open. It then starts UpdateActivity in
       // a new task with the notification's extras, and checkNotNull throws if there are none.
       // Otherwise it just finishes and reveals the open task.
       if (this.isTaskRoot()) {
          Intent intent = new Intent(this, UpdateActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          Bundle extras = this.getIntent().getExtras();
          Intrinsics.checkNotNull(extras);
          intent.putExtras(extras);
          // Only Go boxes update through the DFU service; the update screen reads them as a Device.
          // The library's first notification names no device: the screen then opens without one.
          String address = extras.getString(DfuBaseService.EXTRA_DEVICE_ADDRESS);
          if (address != null) {
             intent.putExtra("EXTRA_DEVICE_DATA", new Device(0L, extras.getString(DfuBaseService.EXTRA_DEVICE_NAME, ""),
                   address, DeviceModel.GoDevice.INSTANCE.getProductId(), 0, "", false, false));
          }
          this.startActivity(intent);
       }

       this.finish();
    }
 }
