/*
 * Overwrites an item's name (unless it is "-"), unit and value from a Calibration; value becomes
 * value*multiplier+offset, so 20 with 1.8 and 32 gives 68. A null calibration leaves the item
 * unchanged.
 */
package com.velberex.narodmon;

final class CalibrationHelper {
    static void applyCalibration(Calibration calibration, DeviceItem item) {
        if (calibration != null) {
            if (calibration.hasName() && !calibration.name.equals("-")) {
                item.name = calibration.name;
            }
            if (calibration.hasScaling()) {
                item.value = (item.value * calibration.multiplier) + calibration.offset;
            }
            if (!calibration.unit.isEmpty()) {
                item.unit = calibration.unit;
            }
        }
    }
}
