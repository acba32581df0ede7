/*
 * Collects the nearby radio environment as JSON arrays of {bssid, rssi} objects and decides
 * whether it differs from the last stored one. getWifiScans reads Wi-Fi scan results at most once
 * per 960000 ms and caches them in the default SharedPreferences under last_wifi_result and
 * last_wifi_scan. getCellularInfo turns GSM, LTE and WCDMA cell info into the same shape, with ids
 * from SensorHelper.buildSensorId. hasScanChanged compares fresh arrays with those stored under
 * last_cells and last_wifi, and mergeScans deduplicates two arrays by bssid. All matching goes
 * through the two bssid comparators, and JSON errors are logged and skipped rather than thrown.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WifiCellScanner {
    /**
     * Returns true when the current cell or Wi-Fi list differs from the one last saved in prefs. A
     * non-empty current Wi-Fi list with no Wi-Fi difference gives false, whatever the cells do.
     * Prefs are only read here; nothing is written back.
     */
    static boolean hasScanChanged(SharedPreferences prefs, JSONArray cellarray, JSONArray wifiArray) {
        boolean changed = false;
        String lastc=prefs.getString("last_cells", "");
        JSONArray l_cells = new JSONArray();
        JSONArray l_wifi = new JSONArray();
        // Null inputs become empty arrays, so the length checks below never touch null.
        if (cellarray==null) cellarray=new JSONArray();
        if (wifiArray==null) wifiArray=new JSONArray();
        try {
            // A missing or unparsable stored list falls back to an empty array; a parse error is
            // only logged.
            if (!lastc.isEmpty()) l_cells = new JSONArray(lastc);
        } catch (JSONException e) {
            AppUtils.logMessage("YandexAPI", "json error in get l_cells");
        }

        String lastw=prefs.getString("last_wifi", "");
        try {
            if (!lastw.isEmpty()) l_wifi = new JSONArray(lastw);
        } catch (JSONException e) {
            AppUtils.logMessage("YandexAPI", "json error in get l_wifi");
        }
        // Used as counters, but only zero versus nonzero matters to the result.
        int cells_changed=0;
        int wifi_changed=0;
        try {
            // Old-to-new pass: the first stored access point with no lenient bssid match in the
            // current list marks a change and stops the scan.
            for ( int i=0; i<l_wifi.length() ; i++){
                JSONObject l_wifi_item=l_wifi.getJSONObject(i);
                boolean b=true;
                for (int j=0; j<wifiArray.length(); j++){
                    JSONObject wifi_item = wifiArray.getJSONObject(j);
                    if (sameBssidLenient(l_wifi_item, wifi_item)){
                        b = false;
                        break;
                    }
                }
                if (b){
                    wifi_changed=1;
                    break;
                }
            }
            // New-to-old pass catches access points that appeared. With the first pass the test is
            // symmetric, so stored [A,B] against current [A,C] is flagged.
            for ( int i=0; i<wifiArray.length() ; i++){
                JSONObject wifi_item=wifiArray.getJSONObject(i);
                boolean b=true;
                for (int j=0; j<l_wifi.length(); j++){
                    JSONObject l_wifi_item = l_wifi.getJSONObject(j);
                    if (sameBssidLenient(wifi_item, l_wifi_item)){
                        b = false;
                        break;
                    }
                }
                if (b){
                    wifi_changed++;
                    break;
                }
            }

            // Cells use strict sameBssid, so two entries that both lack a bssid count as the same
            // cell, unlike in the Wi-Fi passes.
            for ( int i=0; i<l_cells.length() ; i++){
                JSONObject l_cells_item=l_cells.getJSONObject(i);
                boolean b=true;
                for (int j=0; j<cellarray.length(); j++){
                    JSONObject cells_item = cellarray.getJSONObject(j);
                    if (sameBssid(l_cells_item, cells_item)){
                        b = false;
                        break;
                    }
                }
                if (b){
                    cells_changed=1;
                    break;
                }
            }
            for ( int i=0; i<cellarray.length() ; i++){
                JSONObject cells_item=cellarray.getJSONObject(i);
                boolean b=true;
                for (int j=0; j<l_cells.length(); j++){
                    JSONObject l_cells_item = l_cells.getJSONObject(j);
                    if (sameBssid(cells_item, l_cells_item)){
                        b = false;
                        break;
                    }
                }
                if (b){
                    cells_changed++;
                    break;
                }
            }
            // Adds another bump when the stored list was empty but the current one is not. The
            // new-to-old pass already flags this case, so the value only grows.
            if ((l_cells.length()==0)&(cellarray.length()!=0)) cells_changed++;
            if ((l_wifi.length()==0)&(wifiArray.length()!=0)) wifi_changed++;
        } catch (JSONException e) {
            // A JSON error stops the comparison midway, keeping whatever counts were reached.
            AppUtils.logMessage("YandexAPI", "json error in compare");
        }

        changed=cells_changed!=0 || wifi_changed!=0;
        // If Wi-Fi devices are near but none of them changed, don't update data.
        if ((wifiArray.length()>0) & (wifi_changed==0)) changed=false;
        return changed;
    }

    /**
     * Deduplicates merged into the first result with strict matching and appended into the second
     * with lenient matching, returning {cells, wifis}. A null or empty input gives an empty array
     * in its slot. The two inputs are never checked against each other.
     */
    static JSONArray[] mergeScans(JSONArray merged, JSONArray appended) {
        JSONArray cells = new JSONArray();
        JSONArray wifis = new JSONArray();
        if (merged != null && merged.length() > 0) {
            for (int i = 0; i < merged.length(); i++) {
                try {
                    JSONObject cellItem = merged.getJSONObject(i);
                    addIfAbsent(cells, cellItem, true);
                } catch (JSONException e) {
                    AppUtils.logMessage("YandexAPI", "json error get cell from cells");
                }
            }
        }
        if (appended != null && appended.length() > 0) {
            for (int i = 0; i < appended.length(); i++) {
                try {
                    JSONObject wifiItem = appended.getJSONObject(i);
                    addIfAbsent(wifis, wifiItem, false);
                } catch (JSONException e) {
                    AppUtils.logMessage("YandexAPI", "json error get wifi from wifis");
                }
            }
        }
        // Copies the deduplicated arrays item by item into fresh arrays; the JSONObject items are
        // the same instances, not copies.
        JSONArray mergedCells = new JSONArray();
        for (int i = 0; i < cells.length(); i++) {
            try {
                final JSONObject cellItem = cells.getJSONObject(i);
                mergedCells.put(cellItem);
            } catch (JSONException e) {
                AppUtils.logMessage("YandexAPI", "json error put cell to cells");
            }
        }
        JSONArray mergedWifis = new JSONArray();
        for (int i = 0; i < wifis.length(); i++) {
            try {
                final JSONObject wifiJSONObject = wifis.getJSONObject(i);
                mergedWifis.put(wifiJSONObject);
            } catch (JSONException e) {
                AppUtils.logMessage("YandexAPI", "json error put wifi to wifis");
            }
        }
        return new JSONArray[] {mergedCells, mergedWifis};
    }

    /**
     * Appends item to target unless an existing entry matches it. treatEmptyAsMatch chooses strict
     * sameBssid, where entries without a bssid match each other, or sameBssidLenient, where they
     * don't. The scan is linear, so building a list of n items takes O(n²) comparisons; an
     * unreadable entry is logged and skipped.
     */
    private static void addIfAbsent(JSONArray target, JSONObject item, boolean treatEmptyAsMatch) {
        if (target == null) {
            new JSONArray().put(item);
            return;
        }
        boolean absent = true;
        for (int j = 0; j < target.length(); j++) {
            try {
                JSONObject existing = target.getJSONObject(j);
                if (treatEmptyAsMatch
                        ? sameBssid(item, existing)
                        : sameBssidLenient(item, existing)) {
                    absent = false;
                    break;
                }
            } catch (JSONException e) {
                AppUtils.logMessage("YandexAPI", "json error in isInCellArray");
            }
        }
        if (absent) target.put(item);
    }

    /**
     * optString without a fallback yields an empty string for a missing key, so two entries that
     * both lack a bssid compare equal.
     */
    private static boolean sameBssid(JSONObject scan, JSONObject other) {
        return scan.optString("bssid").equals(other.optString("bssid"));
    }

    /**
     * The fallbacks differ, empty for scan and a single space for other, so two entries that both
     * lack a bssid do not match. Entries with equal bssid strings still match.
     */
    private static boolean sameBssidLenient(JSONObject scan, JSONObject other) {
        return scan.optString("bssid", "").equals(other.optString("bssid", " "));
    }

    /**
     * Zeroing the stamp makes the next getWifiScans see an elapsed time above 960000 ms and run a
     * real scan instead of returning the cached list. apply updates the in-memory prefs at once
     * and writes to disk asynchronously.
     */
    static void resetWifiScanTime(SharedPreferences.Editor editor){
        editor.putLong("last_wifi_scan", 0);
        editor.apply();
    }

    /**
     * Returns the current Wi-Fi access points as {bssid, rssi} objects. It scans at most once per
     * 960000 ms (16 minutes) and otherwise returns the list saved by the last successful scan. A
     * failed or empty scan returns an empty array and leaves the previous cache in prefs
     * untouched.
     */
    static JSONArray getWifiScans(Context context) {
        JSONArray wifi=new JSONArray();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        long ts=prefs.getLong("last_wifi_scan",0);
        SharedPreferences.Editor editor=prefs.edit();
        // The stamp is set to now before scanning, and each non-success branch below writes the
        // old ts back, so a failed attempt doesn't delay the next one. A thrown exception leaves
        // the stamp at now, so the next scan waits the full interval.
        editor.putLong("last_wifi_scan", System.currentTimeMillis());
        editor.apply();
        // Read before the interval check so the cached branch can parse it; this is the text
        // written after the last successful scan.
        String json_result = prefs.getString("last_wifi_result", "");
        // Example: with ts 0 (never scanned, or reset) the elapsed time exceeds 960000 and a scan
        // runs; with ts 300000 ms ago the cached list is returned.
        if ((System.currentTimeMillis() - ts) > 960000) {
            try{
                //WIFI SCAN
                WifiManager mWifiManager = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (mWifiManager != null) {
                    // Turns Wi-Fi on when it is off and the auto_wifi preference, true by default,
                    // allows it. The scan below is attempted straight afterwards either way.
                    if (!mWifiManager.isWifiEnabled()&&(prefs.getBoolean("auto_wifi",true))) {
                        AppUtils.logMessage("YandexAPI", "wifi disabled, try switch on");
                        mWifiManager.setWifiEnabled(true);
                    }
                    // Results are read only when startScan reports the request accepted; otherwise
                    // the old stamp is restored and an empty array returned.
                    if (mWifiManager.startScan()){
                        List<ScanResult> mScanResults = mWifiManager.getScanResults();
                        if (mScanResults != null) {
                            if (mScanResults.size() > 0) {
                                for (ScanResult scanResult : mScanResults) {
                                    if (scanResult != null) {
                                        try {
                                            // Entries whose upper-cased BSSID equals either fixed
                                            // address are dropped. Kept BSSIDs are stored
                                            // upper-cased, with rssi taken from the scan level.
                                            if (!(scanResult.BSSID.toUpperCase().equals("00:00:00:00:00:00"))&
                                                !(scanResult.BSSID.toUpperCase().equals("02:00:00:00:00:00")))
                                            {
                                                JSONObject js = new JSONObject();
                                                js.put("bssid", scanResult.BSSID.toUpperCase());
                                                js.put("rssi", scanResult.level);
                                                // Lenient dedup: a BSSID seen twice keeps its first
                                                // rssi.
                                                addIfAbsent(wifi, js, false);
                                            }
                                        } catch (JSONException e) {
                                            AppUtils.logMessage("YandexAPI", "json error in getWifiInfo");
                                        }
                                    }
                                }
                                // Caches the list together with the stamp, which is set again here
                                // to the time the scan finished.
                                editor.putString("last_wifi_result",wifi.toString());
                                editor.putLong("last_wifi_scan", System.currentTimeMillis());
                                editor.apply();
                            } else {
                                editor.putLong("last_wifi_scan", ts);
                                editor.apply();
                            }
                        } else {
                            editor.putLong("last_wifi_scan", ts);
                            editor.apply();
                        }
                    } else {
                        editor.putLong("last_wifi_scan", ts);
                        editor.apply();
                    }
                } else {
                    editor.putLong("last_wifi_scan", ts);
                    editor.apply();
                    AppUtils.logMessage("YandexAPI", "WiFiManager is null");
                }
            }catch (Exception e){
                AppUtils.logMessage("YandexAPI","wifi exception");
            }
        } else {
                editor.putLong("last_wifi_scan", ts);
                editor.apply();
                // Within the interval the cached text is parsed; an empty cache or a parse error
                // returns an empty array.
                if (!json_result.isEmpty()){
                    try {
                        wifi = new JSONArray(json_result);
                    } catch (JSONException e) {
                        AppUtils.logMessage("YandexAPI","json error while load last result");
                    }
                }
        }
        return wifi;
    }

    /**
     * Получить силу текущего сигнала Wi-Fi
     * @param context - контекст приложения
     * @return RSSI, полученное от точки доступа Wi-Fi
     */
    static int getCurrentRssi(Context context) {
        // No manager, Wi-Fi off, no connection info and any exception all set 0, so callers get 0
        // both for an unknown signal and for one out of range.
        int rssi;
        try {
            WifiManager mWifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (mWifiManager != null) {
                if (mWifiManager.isWifiEnabled()) {
                    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                    if (wifiInfo != null) rssi = wifiInfo.getRssi();
                    else {
                        rssi = 0;
                        AppUtils.logMessage("YandexAPI", "WifiInfo is null");
                    }
                } else {
                    rssi = 0;
                    AppUtils.logMessage("YandexAPI", "wifi disabled");
                }
            } else {
                rssi = 0;
                AppUtils.logMessage("YandexAPI", "wifi is null");
            }
        } catch (Exception e){
            rssi=0;
            AppUtils.logMessage("YandexAPI","exception getCurrentRssi");
        }
        // Example: -75 passes through; -40 and -101 both become 0.
        return clampRssi(rssi);
    }

    /**
     * Проверить, лежит ли уровень сигнала Wi-Fi в диапазоне от -100 до -50
     * @param rssi уровень сигнала Wi-Fi
     * @return уровень сигнала, если он в диапазоне, либо 0
     */
    private static int clampRssi(int rssi){
        // Both bounds are inclusive, so -50 and -100 are kept and the result is either 0 or within
        // [-100, -50].
        return ((rssi<=-50)&&(rssi>=-100))? rssi : 0;
    }

    /**
     * Получить данные о видимых базовых станциях сотовой связи
     * @param context - контекст приложения
     */
    static JSONArray getCellularInfo(Context context) {
        // Collects one object per accepted cell; failures leave the array empty or partly filled,
        // never null.
        JSONArray cells = new JSONArray();
        try {
            TelephonyManager cellularManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (cellularManager != null) {
                // getAllCellInfo needs API 17 or later; older devices get an empty array.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    List<CellInfo> cellInfos = null;
                    try {
                        cellInfos = cellularManager.getAllCellInfo();
                    } catch (SecurityException e) {
                        AppUtils.logMessage("YandexAPI", "security exception in getCellularInfo");
                    }
                    if (cellInfos == null) {
                        AppUtils.logMessage("YandexAPI", "getAllCellInfo returned null");
                    } else {
                        // Hold the last nonzero MCC, MNC and area code seen earlier in the list,
                        // and a cell reporting 0 borrows them. The area slot is shared by the
                        // GSM/WCDMA LAC and the LTE TAC. Example: a GSM cell (mcc 101, mnc 2, lac
                        // 300) followed by an LTE cell reporting 0, 0, 0 gives the LTE cell 101,
                        // 2, 300.
                        int mcc_save = 0, mnc_save = 0, psc_save = 0;
                        for (CellInfo cellInfo : cellInfos) {
                            JSONObject mceljs = null;
                            if (cellInfo instanceof CellInfoGsm) {
                                CellIdentityGsm identityGsm = ((CellInfoGsm) cellInfo).getCellIdentity();
                                if (identityGsm != null) {
                                    // Cells with an invalid cid are skipped entirely and don't
                                    // update the saved values.
                                    if (isValidCellValue(identityGsm.getCid())) {
                                        int mcc = identityGsm.getMcc();
                                        if (mcc == 0) {
                                            if (mcc_save != 0) mcc = mcc_save;
                                        } else mcc_save = mcc;
                                        int mnc = identityGsm.getMnc();
                                        if (mnc == 0) {
                                            if (mnc_save != 0) mnc = mnc_save;
                                        } else mnc_save = mnc;
                                        int lac = identityGsm.getLac();
                                        if (lac == 0) {
                                            if (psc_save != 0) lac = psc_save;
                                        } else psc_save = lac;
                                        // A cell still missing any of the three values after
                                        // borrowing is dropped.
                                        if (lac != 0 && mcc != 0 && mnc != 0) {
                                            mceljs = new JSONObject();
                                            CellSignalStrengthGsm cdmaSS = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                                            if (cdmaSS != null) {
                                                // bssid holds the SensorHelper id built from mcc,
                                                // mnc, area code and cid, so cells use the same key
                                                // as Wi-Fi in the bssid matching; rssi is the
                                                // strength in dBm.
                                                mceljs.put("bssid", SensorHelper.buildSensorId(mcc, mnc, lac, identityGsm.getCid()));
                                                mceljs.put("rssi", cdmaSS.getDbm());
                                            }
                                        }
                                    }
                                }
                            } else if (cellInfo instanceof CellInfoLte) {
                                CellIdentityLte identityLte = ((CellInfoLte) cellInfo).getCellIdentity();
                                if (identityLte != null) {
                                    // LTE uses ci as the cell id and tac as the area code;
                                    // otherwise the rules are the same as for GSM.
                                    if (isValidCellValue(identityLte.getCi())) {
                                        int mcc = identityLte.getMcc();
                                        if (mcc == 0) {
                                            if (mcc_save != 0) mcc = mcc_save;
                                        } else mcc_save = mcc;
                                        int mnc = identityLte.getMnc();
                                        if (mnc == 0) {
                                            if (mnc_save != 0) mnc = mnc_save;
                                        } else mnc_save = mnc;
                                        int psc = identityLte.getTac();
                                        if (psc == 0) {
                                            if (psc_save != 0) psc = psc_save;
                                        } else psc_save = psc;
                                        if (psc != 0 && mcc != 0 && mnc != 0) {
                                            mceljs = new JSONObject();
                                            CellSignalStrengthLte lteSS = ((CellInfoLte) cellInfo).getCellSignalStrength();
                                            if (lteSS != null) {
                                                mceljs.put("bssid", SensorHelper.buildSensorId(mcc, mnc, psc, identityLte.getCi()));
                                                mceljs.put("rssi", lteSS.getDbm());
                                            }
                                        }
                                    }
                                }
                            } else {
                                // WCDMA is checked only above API 17; on API 17, anything that is
                                // not GSM or LTE is logged as unknown and skipped.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    if (cellInfo instanceof CellInfoWcdma) {
                                        CellIdentityWcdma identityWcdma = ((CellInfoWcdma) cellInfo).getCellIdentity();
                                        if (identityWcdma != null) {
                                            if (isValidCellValue(identityWcdma.getCid())) {
                                                int mcc = identityWcdma.getMcc();
                                                if (mcc == 0) {
                                                    if (mcc_save != 0) mcc = mcc_save;
                                                } else mcc_save = mcc;
                                                int mnc = identityWcdma.getMnc();
                                                if (mnc == 0) {
                                                    if (mnc_save != 0) mnc = mnc_save;
                                                } else mnc_save = mnc;
                                                int lac = identityWcdma.getLac();
                                                if (lac == 0) {
                                                    if (psc_save != 0) lac = psc_save;
                                                } else psc_save = lac;
                                                if (lac != 0 && mcc != 0 && mnc != 0) {
                                                    mceljs = new JSONObject();
                                                    CellSignalStrengthWcdma wcdmaSS = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
                                                    if (wcdmaSS != null) {
                                                        mceljs.put("bssid", SensorHelper.buildSensorId(mcc, mnc, lac, identityWcdma.getCid()));
                                                        mceljs.put("rssi", wcdmaSS.getDbm());
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        AppUtils.logMessage("YandexAPI", "Unknown Network Type");
                                    }
                                } else {
                                    AppUtils.logMessage("YandexAPI", "Unknown Network Type");
                                }
                            }
                            // Output order follows the order returned by getAllCellInfo.
                            if (mceljs != null) cells.put(mceljs);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error ends the loop, returning the cells gathered so far.
            AppUtils.logMessage("YandexAPI", "json error in getCellularInfo");
        }
        return cells;
    }

    /**
     * Принять, является ли значение cid или lac, полученное от телефона, корректным
     * @param intVal значение cid или lac
     * @return флаг - корретное или нет
     */
    private static boolean isValidCellValue(int intVal){
        // Accepts only positive values other than 0xFFFF and Integer.MAX_VALUE; for example 0, -1
        // and 65535 are rejected and 12345 is accepted.
        return (intVal>0)&(intVal!=0xFFFF)&(intVal!=Integer.MAX_VALUE);
    }
}
