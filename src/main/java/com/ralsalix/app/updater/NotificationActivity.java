package com.ralsalix.app.updater;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.support.Checks;

public final class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
       super.onCreate(bundle);
       // When this is the task root, the app is not already open. It then starts UpdateActivity in
       // a new task with the notification's extras, and checkNotNull throws if there are none.
       // Otherwise it just finishes and reveals the open task.
       if (this.isTaskRoot()) {
          Intent intent = new Intent(this, UpdateActivity.class);
          // FLAG_ACTIVITY_NEW_TASK
          intent.addFlags(268435456);
          Bundle extras1 = this.getIntent().getExtras();
          Checks.checkNotNull(extras1);
          Bundle extras = extras1;
          intent.putExtras(extras);
          this.startActivity(intent);
       }

       this.finish();
    }
 }
