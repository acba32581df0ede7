/*
 * Holds the Bluetooth GATT UUIDs used to reach a band's services, characteristics and descriptor,
 * plus two fixed byte arrays. They are grouped in a nested class, so callers refer to them as
 * MiBandProfile.MiBandUuids.
 */
package com.velberex.narodmon;

import java.util.UUID;

final class MiBandProfile {
    static class MiBandUuids {
        /**
         * The seven UUIDs from here through alertLevel use the Bluetooth base UUID form and differ
         * only in the 16-bit value in the first group. The two vendor services below use a
         * different base.
         */
        static final UUID xiaomiService = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
        static final UUID heartRateService = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
        static final UUID immediateAlertService = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
        static final UUID heartRateControlPoint = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
        static final UUID heartRateMeasurement = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
        static final UUID clientConfigDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        static final UUID alertLevel = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
        static final UUID vendorServiceA = UUID.fromString("00000006-0000-3512-2118-0009af100700");
        static final UUID vendorServiceB = UUID.fromString("00000007-0000-3512-2118-0009af100700");
        static final byte[] sequenceBytes = new byte[]{(byte) 0xff, 2, 2, 1, 1, 2};
        static final byte[] alertBytes = new byte[]{(byte) 0x15, 2, 1};
    }
}
