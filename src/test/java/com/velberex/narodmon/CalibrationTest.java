/*
 * Round-trips a calibration through its JSON form and applies it to a device item, then checks
 * that malformed JSON gives a calibration that reports itself as default.
 */
package com.velberex.narodmon;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalibrationTest {
    @Test
    public void savedCalibrationScalesRenamesAndSetsUnit() {
        Calibration saved = new Calibration(7);
        saved.name = "Attic";
        saved.multiplier = 1.8;
        saved.offset = 32;
        saved.unit = "F";
        // Reading back from toJson means the checks below cover the serialised form, not just the
        // fields set above.
        Calibration read = new Calibration(saved.toJson().toString());

        DeviceItem item = new DeviceItem(0);
        item.name = "T1";
        item.value = 20;
        CalibrationHelper.applyCalibration(read, item);

        assertEquals("Attic", item.name);
        // 20 × 1.8 + 32 = 68, so the value is scaled first and then offset.
        assertEquals(68.0, item.value, 1e-9);
        assertEquals("F", item.unit);
    }

    @Test
    public void malformedJsonGivesAnUnsetCalibration() {
        assertEquals(true, new Calibration("{oops").isDefault());
    }
}
