/*
 * Keeps a reverse-geocoded address book, stored as a JSON array string under the "address_book"
 * preference. updateAddresses turns a device list into JSON and hands it to a background
 * AsyncTask. That task reloads the stored book, asks the platform Geocoder for one address per
 * device, appends the entries that are new for that device at that spot, and writes the whole book
 * back. loadAddressBook and findAddress let other code read the book and match a device to an
 * entry, first by position and then by device id. addressToJson and jsonToAddress encode entries
 * with single-letter JSON keys.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AddressHelper {

    private static class AddressUpdateTask extends AsyncTask {

        /**
         * Held weakly so a queued task does not keep an activity or other context alive. If the
         * context has been collected by the time the task runs, fetchAddresses does nothing and
         * the stored book is left untouched.
         */
        final WeakReference<Context> contextRef;

        AddressUpdateTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Object[] params) {
            // The raw AsyncTask delivers its varargs as Object[]. The cast works because
            // updateAddresses always calls execute with a String[].
            return fetchAddresses((String[]) params);
        }

        protected Void fetchAddresses(String ... params) {

            Context context = contextRef.get();
            if (context != null){
                AppUtils.logMessage("AddressHelper","start update addresses");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                List<DeviceItem> list;
                // params[0] is the device-list JSON that updateAddresses built with
                // DeviceListParser.toJsonArray.
                list = DeviceListParser.listFromJson(params[0]);

                List<GeoPlace> book;
                book = addressBookFromJson(prefs.getString("address_book",""));
                // Entries for which isLocated is false are dropped here, so the save at the end
                // also removes them from storage.
                List<GeoPlace> temp = new ArrayList<>();
                for (GeoPlace addr: book){
                    if (addr.isLocated()) temp.add(addr);
                }
                book.clear();
                book.addAll(temp);

                // The default locale picks the language of the returned names, and
                // LocaleContextWrapper.wrap may have changed that default.
                Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
                int count = 0;
                for (DeviceItem d: list){
                    try {
                        // Asks for at most one result. An empty list makes get(0) throw, and so
                        // does a geocoder I/O failure; the catch below logs the error and skips
                        // only that device.
                        List<Address> allMyAdd = geoCoder.getFromLocation(d.latitude, d.longitude, 1);
                        GeoPlace address = new GeoPlace(d.latitude,d.longitude);
                        address.house = allMyAdd.get(0).getFeatureName();
                        address.district = allMyAdd.get(0).getAddressLine(0);
                        address.city = allMyAdd.get(0).getLocality();
                        address.region = allMyAdd.get(0).getAdminArea();
                        address.country = allMyAdd.get(0).getCountryName();
                        address.street = allMyAdd.get(0).getThoroughfare();
                        // The device id is stored in precision, and findAddress and addToBook
                        // compare against that field.
                        address.precision = d.deviceId;
                        address.time = System.currentTimeMillis();
                        // count includes only entries that were actually appended, not duplicates.
                        if(addToBook(book,address)) count++;
                    } catch (Exception e) { AppUtils.logMessage("AddressHelper","error in AddressTask: " +  e.getMessage()); }
                }
                AppUtils.logMessage("AddressHelper","updated " + count);
                // Writes even when count is 0 so the pruning above is kept. An empty book is
                // stored as "", the same value clearAddressBook writes.
                prefs.edit().putString("address_book",addressBookToJson(book)).apply();
            }
            return null;
        }


    }

    /**
     * Note the key mapping: "r" holds country and "s" holds region. Returns null if a put fails,
     * and addressBookToJson then skips that entry. A null String field is left out by put and
     * reads back as "".
     */
    private static JSONObject addressToJson(GeoPlace address){
        JSONObject desc;
        try{
            desc = new JSONObject();
            desc.put("lat",address.latitude);
            desc.put("lng",address.longitude);
            desc.put("i",address.precision);
            desc.put("a",address.district);
            desc.put("c",address.city);
            desc.put("r",address.country);
            desc.put("s",address.region);
            desc.put("n",address.house);
            desc.put("t",address.time);
            desc.put("e",address.street);
            return desc;
        }catch (JSONException e){
            AppUtils.logMessage("AddressHelper","json error in AddressToJson");
            return null;
        }
    }

    /**
     * Any missing key falls back to 0 or "". A null object yields an empty GeoPlace from the
     * no-argument constructor.
     */
    private static GeoPlace jsonToAddress(JSONObject desc) {
        GeoPlace address = new GeoPlace();
        if (desc != null) {
            address.latitude = desc.optDouble("lat", 0.0);
            address.longitude = desc.optDouble("lng", 0.0);
            address.precision = desc.optInt("i", 0);
            address.district = desc.optString("a", "");
            address.city = desc.optString("c", "");
            address.country = desc.optString("r", "");
            address.region = desc.optString("s", "");
            address.house = desc.optString("n", "");
            address.time = desc.optLong("t", 0);
            address.street = desc.optString("e","");
        }
        return address;
    }

    /**
     * A null or empty string gives an empty list. If the JSON is malformed partway through, the
     * entries read before the failing element are kept.
     */
    private static List<GeoPlace> addressBookFromJson(String desc){
        List<GeoPlace> book = new ArrayList<>();
        JSONArray jBook;
        if ((desc != null) && !desc.isEmpty()) {
            try {
                jBook = new JSONArray(desc);

                for (int i = 0; i < jBook.length(); i++) {
                    GeoPlace addr = jsonToAddress(jBook.getJSONObject(i));
                    if ((addr != null)&&(addr.isLocated())) book.add(addr);
                }
            } catch (JSONException e) {
                AppUtils.logMessage("AddressHelper", "json error in bookFromJson");
            }
        }
        return book;
    }

    /**
     * Returns "" for a null or empty book, and also when no entry could be serialized.
     */
    private static String addressBookToJson(List<GeoPlace> book){
        if ((book != null) && (book.size()>0)){
            JSONArray jArray = new JSONArray();
            for (GeoPlace adr: book){
                JSONObject o = addressToJson(adr);
                if (o != null){
                    jArray.put(o);
                }
            }
            if (jArray.length()>0) return jArray.toString();
        }
        return "";
    }

    /**
     * Returns null for any device with a 0.0 latitude or longitude. A position match beats a
     * device-id match, and the first hit wins. For example, an entry at (55.75000, 37.61000)
     * stored for device 12 matches an item at (55.75005, 37.61002) with deviceId 40, because both
     * differences are under 0.0001.
     */
    static GeoPlace findAddress(List<GeoPlace> book, DeviceItem item){

        if ((item.latitude != 0.0) && (item.longitude != 0.0)){
            for (GeoPlace addr: book){
                if (isSameLocation(addr, item)) return addr;
            }
            for (GeoPlace addr: book){
                if (addr.precision == item.deviceId){
                    return addr;
                }
            }
        }
        return null;
    }

    static List<GeoPlace> loadAddressBook(SharedPreferences prefs){
        return addressBookFromJson(prefs.getString("address_book",""));
    }

    static void clearAddressBook(SharedPreferences prefs){
        prefs.edit().putString("address_book","").apply();
    }

    //======private=====

    private static boolean isSameLocation(GeoPlace address, DeviceItem item){
        // Each axis is checked on its own with a strict 0.0001-degree tolerance, which makes the
        // matching area a small square, not a circle.
        if (Math.abs(address.latitude - item.latitude) < 0.0001) {
            return Math.abs(address.longitude - item.longitude) < 0.0001;
        }
        return false;
    }

    /**
     * Applies the same tolerance rule to two book entries. addToBook uses it.
     */
    private static boolean isSameLocation(GeoPlace a1, GeoPlace a2){
        if (Math.abs(a1.latitude - a2.latitude) < 0.0001) {
            return Math.abs(a1.longitude - a2.longitude) < 0.0001;
        }
        return false;
    }

    /**
     * An entry is a duplicate only if it matches on both location and device id. A different
     * device at the same spot gets its own entry. Returns true only when the entry was appended to
     * the passed list.
     */
    private static boolean addToBook(List<GeoPlace> book, GeoPlace address){
        if (address != null) {
            if (address.isLocated()) {
                if (book == null) {
                    book = new ArrayList<>();
                }
                boolean unique = true;
                for (GeoPlace adr : book) {
                    if (isSameLocation(adr, address)) {
                        // an entry for the same device at this location is a duplicate
                        if (adr.precision == address.precision) unique = false;
                    }
                }
                if (unique) {
                    book.add(address);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * If DeviceListParser returns null, no task is started.
     */
    static void updateAddresses(Context context, List<DeviceItem> list){
        JSONArray devices = DeviceListParser.toJsonArray(list);
        if (devices != null){
            new AddressHelper.AddressUpdateTask(context).execute(new String[]{devices.toString()});
        }
    }
}
