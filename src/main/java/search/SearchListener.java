/*
 * Callbacks for taps on search results, each given the row position and its Device.
 */
package search;

import app.devices.db.Device;

/**
 * Receives taps on the search results: a row tap binds the device, a tap on the row's container
 * asks to rename it.
 */
public interface SearchListener {

    void onDeviceClick(int position, Device device);

    void onRenameRequest(int position, Device device);
}
