/*
 * Holds a coordinate pair with precision, fix time and address parts, and formats a short address
 * from them.
 */
package com.velberex.narodmon;

/** Геоданные местоположения: широта, долгота, точность, адрес (страна/город/и т.п.) и время получения. */
class GeoPlace {
    double latitude = 0;
    double longitude = 0;
    int precision = 0;
    long time = 0;
    String district = "";
    String city = "";
    String region = "";
    String country = "";
    String house = "";
    String street = "";

    GeoPlace() {}

    GeoPlace(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Needs both coordinates nonzero and at least one of district, city, region or country; street
     * and house alone do not count.
     */
    boolean isLocated() {
        return latitude != 0 && longitude != 0
                && (!district.isEmpty() || !city.isEmpty() || !region.isEmpty() || !country.isEmpty());
    }

    boolean isStale() {
        // Counts as stale after 24 hours (86,400,000 ms), so a zero time is always stale.
        return System.currentTimeMillis() - time > 24 * 60 * 60 * 1000L;
    }

    @Override
    public String toString() {
        String value = "";
        // Example: country "Россия", city "Москва", street "улица Ленина" gives "Москва,
        // ул.Ленина". Other countries are prefixed, and the street field itself is rewritten in
        // place.
        if (!country.isEmpty() && !country.equals("Россия")) value += country;
        if (!city.isEmpty()) {
            if (!value.isEmpty()) value += ", ";
            value += city;
        }
        if (!street.isEmpty() && !street.equals(city)) {
            street = street.replace("улица ", "ул.");
            if (!value.isEmpty()) value += ", ";
            value += street;
        }
        return value;
    }
}
