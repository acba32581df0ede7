/*
 * Holds one recorded fix with its track id, name and sensor values; every field starts at zero or
 * empty, and TrackHelper omits zero fields when saving.
 */
package com.velberex.narodmon;

/*
Класс хранения информации по треку
*/
class TrackPoint {

    String name; // имя трека
    double latitude; // широта
    double altitude; // высота
    double longitude; // долгота
    long time; // время (в мсек)
    int heartRate; // сердечный ритм
    int trackId; // идентификатор трека
    double speed; // скорость
    double course; // курс
    int satellites; // видимые спутники
    int event;
    boolean marked;

    TrackPoint() {
        name = "";
        latitude = 0;
        altitude = 0;
        longitude = 0;
        time = 0;
        heartRate = 0;
        trackId = 0;
        speed = 0;
        course = 0;
        satellites = 0;
        event = 0;
        marked = false;
    }

    /**
     * Compares name, position, altitude, track id, time and heart rate exactly. Speed, course,
     * satellites, event and marked are ignored, so appendTracks treats points that differ only
     * there as duplicates.
     */
    boolean isSamePoint(TrackPoint tp) {
        boolean same = tp != null;
        if (same) {
            same = name.equals(tp.name)
                    && latitude == tp.latitude && longitude == tp.longitude
                    && altitude == tp.altitude
                    && trackId == tp.trackId
                    && time == tp.time
                    && heartRate == tp.heartRate;
        }
        return same;
    }

    /**
     * A point needs a nonzero time and at least one nonzero coordinate, so a fix at exactly 0,0
     * counts as invalid and is dropped on save and load.
     */
    boolean isValid() {
        return time != 0 && (longitude != 0 || latitude != 0);
    }
}
