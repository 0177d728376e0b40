/*
 * Holds the app-wide objects. onCreate publishes the Application as a static instance, builds the
 * database with a scope from ScopeHolder, wraps its device DAO in a DeviceRepository and binds the
 * BleWrapper to its Bluetooth service. onTerminate undoes this by cancelling the scope and then
 * stopping, shutting down and unbinding the wrapper. Companion.getApp and getRepository throw if
 * they are read before onCreate has run.
 */
package com.ralsalix.app;

import app.devices.db.DeviceRepository;

import app.device.LocaleManager;
import app.device.ScopeHolder;

import android.app.Application;

import com.ralsalix.app.ble.BleWrapper;
import com.ralsalix.app.db.AppDatabase;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RalsaLix extends Application {

    /**
     * Set only in onCreate and never cleared, so from then on getApp and getInstance both return
     * this object.
     */
    private static RalsaLix instance;
    public static final Companion Companion = new Companion(null);
    private final BleWrapper bleWrapper = new BleWrapper();
    private final ScopeHolder scopeHolder = new ScopeHolder(null, 1, null);

    private DeviceRepository repository;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Before onCreate has stored instance, this goes through
         * Intrinsics.throwUninitializedPropertyAccessException.
         * getInstance below returns the raw field instead, which is null at that point.
         */
        public final synchronized RalsaLix getApp() {
            if (instance == null) {
                Intrinsics.throwUninitializedPropertyAccessException("app");
            }
            return instance;
        }
    }

    public static final RalsaLix getInstance() {
        return instance;
    }


    public final synchronized BleWrapper getBleWrapper() {
        return bleWrapper;
    }

    public final DeviceRepository getRepository() {
        DeviceRepository deviceRepository = repository;
        if (deviceRepository == null) {
            Intrinsics.throwUninitializedPropertyAccessException("repository");
            deviceRepository = null;
        }
        return deviceRepository;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        instance = this;

        var db = AppDatabase.Companion.getDatabase(this, scopeHolder.getScope());
        repository = new DeviceRepository(db.getDeviceDao());

        // Binding is asynchronous: until the connection callback arrives, the wrapper's service
        // stays null and its calls do nothing.
        bleWrapper.bind(this);
        LocaleManager.instance.initDefaultLocale(this);
    }

    @Override
    public void onTerminate() {
        // stop and shutdown reach the service through the wrapper's binding, so they run before
        // unbind releases it.
        scopeHolder.cancel();
        bleWrapper.stop();
        bleWrapper.shutdown();
        bleWrapper.unbind(this);

        super.onTerminate();
    }

}
