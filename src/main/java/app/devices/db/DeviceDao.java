package app.devices.db;

// The Data Access Object for devices is the one interface declared in DeviceDao.kt, which
// DeviceDaoImpl implements; its getAll and observeAll return the devices ordered by id.
