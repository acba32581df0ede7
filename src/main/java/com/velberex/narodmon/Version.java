/*
 * Holds a dotted numeric version string such as "1.10.2" and orders versions part by part as
 * integers, so "1.10" sorts after "1.9". The constructor rejects null and anything but digit runs
 * joined by single dots; compareTo, equals and hashCode all treat missing or zero trailing parts
 * and leading zeros as equal.
 */
package com.velberex.narodmon;

class Version implements Comparable {
    private String version;

    @Override
    public int compareTo(Object o) {
        return compareVersion((Version) o);
    }

    private String getVersion() { return this.version; }

    Version(String version) {
        if (version == null) {
            throw new IllegalArgumentException("Version can not be null");
        }

        // Empty parts, leading or trailing dots and signs fail this pattern, so split and parseInt
        // later see only digit runs.
        if (!version.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version format");
        }

        this.version = version;
    }

    public int compareVersion(Version version) {
        String[] thisParts = this.getVersion().split("\\.");
        String[] thatParts = version.getVersion().split("\\.");

        int length = Math.max(thisParts.length, thatParts.length);

        // Missing parts count as zero, so "1.0" equals "1.0.0"
        for (int i = 0; i < length; i++) {
            int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;

            if (thisPart < thatPart) return -1;

            if (thisPart > thatPart) return 1;
        }

        return 0;
    }

    @Override
    public boolean equals(Object that) {
        return this == that || that != null && getClass() == that.getClass() && compareVersion((Version) that) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zero parts and leading zeros are ignored, matching equals.
        String[] parts = getVersion().split("\\.");
        int end = parts.length;
        while (end > 0 && parts[end - 1].matches("0+")) end--;
        // For "2.01": 31*1+50=81, then 31*81+49=2560, the same as for "2.1".
        int hash = 1;
        for (int i = 0; i < end; i++) {
            hash = 31 * hash + parts[i].replaceFirst("^0+(?=.)", "").hashCode();
        }
        return hash;
    }
}
