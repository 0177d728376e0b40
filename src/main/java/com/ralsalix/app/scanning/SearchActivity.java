/*
 * Shows a live list of nearby devices found by a scan and lets the user open or rename one. A
 * DeviceViewModel, created lazily and scoped to this activity, runs the scan. The observer set in
 * onCreate feeds each list it emits to updateDeviceList. Bluetooth callbacks from BaseActivity
 * flip bluetoothEnabled and start or stop scanning, while onStart and onStop pair the receiver,
 * the scan and the event bus so they run only between those two calls. Tapping a device binds it,
 * opens the control screen and closes this one.
 */
package com.ralsalix.app.scanning;

import androidx.lifecycle.ViewModelLazy;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import com.ralsalix.app.base.BaseActivity;

import androidx.lifecycle.viewmodel.CreationExtras;

import app.devices.db.Device;
import app.devices.db.DeviceViewModel;

import app.rename.RenameDeviceDialog;

import com.ralsalix.app.events.UploadEvent;

import search.SearchListener;

import kotlin.Lazy;
import kotlin.Unit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.ralsalix.app.control.ui.DeviceControlActivity;
import com.ralsalix.app.views.search.SearchLayout;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

import com.ralsalix.app.R;

public final class SearchActivity extends BaseActivity {
   /**
    * The single Launcher that the static start(Context) delegates to.
    */
   public static final SearchActivity.Launcher Companion = new SearchActivity.Launcher((DefaultConstructorMarker)null);
   /**
    * Starts false, so any device list that arrives is cleared rather than shown until
    * onBluetoothEnabled runs.
    */
   private boolean bluetoothEnabled;
   /**
    * Holds the ViewModelLazy built in the constructor; the DeviceViewModel is created on the first
    * getValue and kept in this activity's ViewModelStore.
    */
   private final Lazy viewModel;
   /**
    * Assigned in onCreate; every other method that touches it relies on onCreate having run first.
    */
   private SearchLayout searchLayout;

   /**
    * Static accessor so the anonymous listener classes in onCreate can reach the lazily created
    * view model.
    */
   public static final DeviceViewModel viewModelOf(SearchActivity activity) {
      return activity.getViewModel();
   }

   private final DeviceViewModel getViewModel() {
      return (DeviceViewModel)this.viewModel.getValue();
   }

   private static final void onDevicesFound(SearchActivity activity, List devices) {
      activity.updateDeviceList(devices);
   }

   /**
    * Pads the search layout by the system bar insets on the left, top and right but keeps its own
    * bottom padding. Returning CONSUMED stops the insets from being dispatched further to child
    * views.
    */
   private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat windowInsets) {
      Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
      v.setPadding(insets.left, insets.top, insets.right, v.getPaddingBottom());
      return WindowInsetsCompat.CONSUMED;
   }

   /**
    * Results are shown only when the list is non-empty and Bluetooth is on. An empty list, or any
    * list while Bluetooth is off, clears the layout instead.
    */
   private final void updateDeviceList(List list) {
      if (!list.isEmpty() && bluetoothEnabled) {
         this.searchLayout.setResults(list);
      } else {
         this.searchLayout.clearResults();
      }
   }

   @Override
   protected void onBluetoothDisabled() {
      super.onBluetoothDisabled();
      this.bluetoothEnabled = false;
      // Swaps the empty-list text for the Bluetooth-off message and stops scanning;
      // onBluetoothEnabled restores the normal text and restarts the scan.
      this.searchLayout.setEmptyListText(this.getString(R.string.bluetooth_disabled));
      this.getViewModel().setScanning(false);
      Log.d("SearchActivity", "onBluetoothDisabled");
   }

   @Override
   protected void onBluetoothEnabled() {
      super.onBluetoothEnabled();
      this.bluetoothEnabled = true;
      Log.d("SearchActivity", "onBluetoothEnabled");
      this.searchLayout.setEmptyListText(this.getString(R.string.search_empty_list));
      this.getViewModel().setScanning(true);
   }

   @Override
   protected void onScanStateChanged(boolean ok) {
      super.onScanStateChanged(ok);
      // Passes the scan state reported by BaseActivity straight through to the view model.
      this.getViewModel().setScanningState(ok);
   }

   @Subscribe(
      threadMode = ThreadMode.MAIN
   )
   public final void onEventReceived(UploadEvent event) {

      if (event instanceof UploadEvent.DataEvent) {
         // Only status codes 100 and 403 restart scanning. Other codes and other UploadEvent
         // types are ignored.
         if (100 == ((UploadEvent.DataEvent) event).getCode() || 403 == ((UploadEvent.DataEvent) event).getCode()) {
            this.getViewModel().setScanning(true);
         }
      }

   }

   /**
    * Builds the lazy view model from three producers: this activity's store, its default factory
    * and its default creation extras.
    */
   public SearchActivity() {
      this.viewModel = new ViewModelLazy(Reflection.getOrCreateKotlinClass(DeviceViewModel.class), new Function0() {
         @Override
         public final ViewModelStore invoke() {
            ViewModelStore store = SearchActivity.this.getViewModelStore();
            return store;
         }
      }, new Function0() {
         @Override
         public final ViewModelProvider.Factory invoke() {
            return SearchActivity.this.getDefaultViewModelProviderFactory();
         }
      }, new Function0() {
         @Override
         public final CreationExtras invoke() {
            // no extras producer is supplied, so the activity's default extras are used
            Function0 extrasProducer = null;
            CreationExtras extras;
            if (extrasProducer != null) {
               extras = (CreationExtras)extrasProducer.invoke();
               if (extras != null) {
                  return extras;
               }
            }

            extras = SearchActivity.this.getDefaultViewModelCreationExtras();
            return extras;
         }
      });
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_search);
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      searchLayout = this.findViewById(R.id.rootSearchView);
      // Each list the view model emits reaches updateDeviceList through onDevicesFound, with the
      // observation tied to this activity as lifecycle owner.
      this.getViewModel().observeScanList(this, (devices) -> {
         onDevicesFound(this, (List) devices);
      });
      ViewCompat.setOnApplyWindowInsetsListener(this.searchLayout, (view, windowInsets) -> {
         return applyWindowInsets(view, windowInsets);
      });
      this.searchLayout.setFirstHint(this.getString(R.string.search_first_hint), R.drawable.ic_search_first_hint);
      this.searchLayout.setSecondHint(this.getString(R.string.search_second_hint), R.drawable.ic_search_second_hint);
      this.searchLayout.setTextBelowLogo(this.getString(R.string.search_logo_text));
      this.searchLayout.setEmptyListText(this.getString(R.string.search_empty_list));
      // A tap binds the device and hands off to the control screen. A rename request opens a
      // dialog whose result is saved through the view model for the device that was pressed.
      this.searchLayout.setListener(new SearchListener() {
         @Override
         public void onDeviceClick(int position, final Device device) {
            Intrinsics.checkNotNullParameter(device, "device");
            viewModelOf(SearchActivity.this).bindDevice(device);
            DeviceControlActivity.Companion.start(SearchActivity.this, device);
            // Ends the search screen once the control screen has been launched.
            SearchActivity.this.finish();
         }

         @Override
         public void onRenameRequest(int position, final Device device) {
            Intrinsics.checkNotNullParameter(device, "device");
            RenameDeviceDialog dialog = new RenameDeviceDialog(device.getName());
            dialog.show(SearchActivity.this, new Function1() {
               @Override
               public Unit invoke(Object value) {
                  // The dialog hands back the new name as an Object; it is cast to String and
                  // applied to the device captured from the click.
                  this.rename((String)value);
                  return Unit.INSTANCE;
               }

               public final void rename(String it) {
                  Intrinsics.checkNotNullParameter(it, "it");
                   viewModelOf(SearchActivity.this).renameDevice(it, device);
               }
            });
         }
      });
   }

   @Override
   protected void onDestroy() {
      // Detaches the listener, then stops scanning, stops device observation and removes this
      // activity's observers, all before the base teardown runs.
      this.searchLayout.setListener(null);
      this.getViewModel().setScanning(false);
      this.getViewModel().stopObservingDevices();
      this.getViewModel().removeObservers(this);
      super.onDestroy();
   }

   @Override
   protected void onStart() {
      super.onStart();
      // Registers the Bluetooth receiver before starting the scan, and the event bus after it;
      // onStop undoes the three steps in reverse order.
      this.registerBluetoothReceiver();
      this.getViewModel().setScanning(true);
      this.registerEventBus();
   }

   @Override
   protected void onStop() {
      this.unregisterEventBus();
      this.getViewModel().setScanning(false);
      this.unregisterBluetoothReceiver();
      super.onStop();
   }

   public static final void start(Context context) {
      Companion.launch(context);
   }

   public static final class Launcher {
      private Launcher() {
      }

      public final void launch(Context context) {
         Intrinsics.checkNotNullParameter(context, "context");
         Intent intent = new Intent(context, SearchActivity.class);
         // NEW_TASK with CLEAR_TASK clears the existing task so this screen starts as its only
         // activity; NEW_TASK also lets a context that is not an activity launch it.
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
         context.startActivity(intent);
      }

      public Launcher(DefaultConstructorMarker marker) {
         this();
      }
   }
}
