package app.devices.db;

import A.m_2;

import java.util.List;

/**
 * A Data Access Object for devices.
 */
public interface DeviceDao {

    /**
     * Returns an observable list of all devices, ordered by id.
     */
    m_2 observeAll();

    /**
     * Returns the device holding the specified address.
     *
     * @param address The device's address to fetch.
     */
    Object getByAddress(String address, X0.d_2 continuation);

    /**
     * Insert a device object if it does not exist else replace it in the database.
     *
     * @param device A new device entity to insert.
     */
    Object insert(Device device, X0.d_2 continuation);

    /**
     * Updates the name of the device holding the specified address.
     */
    Object updateName(String address, String name, X0.d_2 continuation);

    /**
     * Returns all devices, ordered by id.
     */
    List<Device> getAll();

    /**
     * Returns the last bound device, or null if there is none.
     */
    Device getLastBound();

    /**
     * Clears the last bound flag on all devices.
     */
    Object clearLastBound(X0.d_2 continuation);

}
