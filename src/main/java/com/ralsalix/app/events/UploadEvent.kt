/*
 * Event types for the bus: DataEvent carries a status code and optional bytes, while TimeTick and
 * Other are single instances matched by identity.
 */
package com.ralsalix.app.events

/**
 * The events posted on greenrobot's default EventBus: link and upload codes from the BLE side,
 * the once-a-minute tick, and anything else.
 */
sealed class UploadEvent {

    /** A link or upload status [code] (100 service bound, 101 unbound, 401..420 link states), with received [bytes] for 405. */
    class DataEvent @JvmOverloads constructor(val code: Int, val bytes: ByteArray? = null) : UploadEvent() {
        fun value(): Int = code
    }

    object TimeTick : UploadEvent()

    object Other : UploadEvent()
}
