/*
 * Tests the search screen: its list of advertising boxes, the tap that binds one and opens
 * control, the rename dialog and the reaction to Bluetooth going off. setUp stores one box as last
 * bound under a name, makes two boxes advertise and waits until the list holds both rows, so every
 * test starts from two rows with the stored box first. Row views come from row(), which measures
 * and lays out the RecyclerView each time, and stored() reads the repository's device list so
 * database writes can be awaited with CoreTests.waitFor.
 */
package com.ralsalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.ralsalix.app.control.ui.DeviceControlActivity;
import com.ralsalix.app.scanning.SearchActivity;
import com.ralsalix.app.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.devices.db.Device;
import standin.LunchBox;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static final String STORED = "C0:FF:EE:00:00:01";
    private static final String OTHER = "C0:FF:EE:00:00:02";
    private SearchActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        CoreTests.readyPhone();
        CoreTests.store(STORED, "Zed box", true);
        new LunchBox(STORED).setProduct("FAB1").advertise();
        new LunchBox(OTHER).setProduct("FAB1").advertise();
        // The list fills from scan results handled on background work, hence the wait rather than
        // a single idle.
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        list = activity.findViewById(R.id.resultsList);
        CoreTests.waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @After
    public void tearDown() throws Exception {
        CoreTests.forgetDatabase();
    }

    private View row(int position) {
        // Exact 1080×1920 specs force a real layout; before it, findViewHolderForAdapterPosition
        // returns null for any position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.resultTitle)).getText().toString();
    }

    private Device stored(String address) {
        // Reads the live data's current value without observing; returns null when no stored row
        // has the address, as for the scanned-only box until it is bound or renamed.
        for (Device device : RalsaLix.getInstance().getRepository().getDeviceLiveData().getValue()) {
            if (device.getAddress().equals(address)) return device;
        }
        return null;
    }

    @Test
    public void listsBoxesLastBoundFirstWithStoredName() {
        // The stored last-bound box comes first and shows its stored name; the other box, with no
        // row, shows the name for its product FAB1.
        assertEquals("Zed box", title(0));
        assertEquals("WarmCase Pro", title(1));
    }

    @Test
    public void settingsButtonOpensSettings() {
        activity.findViewById(R.id.settingsButton).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapBindsBoxAndOpensControl() throws Exception {
        // Tapping the row binds that box: it is stored and becomes last bound, the previous one
        // loses the mark, control opens and search finishes.
        row(1).performClick();
        CoreTests.waitFor(() -> stored(OTHER) != null && stored(OTHER).isLastBound() && !stored(STORED).isLastBound());
        assertEquals(DeviceControlActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renameChecksLengthThenStoresName() throws Exception {
        // A tap on the result container opens the rename dialog instead, prefilled with the
        // current name.
        row(1).findViewById(R.id.resultContainer).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextInputLayout input = dialog.findViewById(R.id.renameDeviceInput);
        EditText field = dialog.findViewById(R.id.renameDeviceEditText);
        assertEquals("WarmCase Pro", field.getText().toString());
        View ok = dialog.findViewById(R.id.renameDeviceConfirm);
        // Two characters are refused as too short and 25 as too long; the error goes on the
        // TextInputLayout and the dialog stays open.
        field.setText("ab");
        ok.performClick();
        assertEquals(activity.getString(R.string.rename_device_error_too_short), input.getError().toString());
        field.setText("abcdefghijklmnopqrstuvwxy");
        ok.performClick();
        assertEquals(activity.getString(R.string.rename_device_error_too_long), input.getError().toString());
        assertTrue(dialog.isShowing());
        // Six characters pass: the dialog closes, the name is stored and a row relabels; the order
        // may change, so either row may hold it.
        field.setText("Picnic");
        ok.performClick();
        assertFalse(dialog.isShowing());
        CoreTests.waitFor(() -> stored(OTHER) != null && "Picnic".equals(stored(OTHER).getName()));
        CoreTests.waitFor(() -> "Picnic".equals(title(0)) || "Picnic".equals(title(1)));
        // Renaming leaves the scanned entry's product id as FAB1.
        for (Device listed : RalsaLix.getInstance().getRepository().getScanList().getValue()) {
            if (listed.getAddress().equals(OTHER)) assertEquals("FAB1", listed.getProductId());
        }
    }

    @Test
    public void bluetoothOffClearsListAndSaysSo() throws Exception {
        // The row view is taken before Bluetooth goes off, so the click below reaches a view the
        // adapter no longer lists.
        View tapped = row(0);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // STATE_OFF empties the list and shows the Bluetooth-disabled text in its place.
        CoreTests.idle(100);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.bluetooth_disabled),
                ((TextView) activity.findViewById(R.id.emptyListText)).getText().toString());
        // A tap on a row that has just been cleared away does nothing.
        tapped.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // STATE_ON restarts the scan and both boxes come back.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        CoreTests.waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void renameCancelClosesDialog() {
        // Cancel closes the dialog and keeps the old name.
        row(0).findViewById(R.id.resultContainer).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.renameDeviceCancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Zed box", title(0));
    }
}
