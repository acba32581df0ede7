/*
 * Pairs two lists of DeviceItem, cells and wifis, both final and initially empty.
 */
package com.velberex.narodmon;

import java.util.ArrayList;
import java.util.List;

class ScanBatch {
    final List<DeviceItem> cells = new ArrayList<>();
    final List<DeviceItem> wifis = new ArrayList<>();
}
