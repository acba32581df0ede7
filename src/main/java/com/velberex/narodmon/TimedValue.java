package com.velberex.narodmon;

/** Пара: временная отметка и строковое значение. */
final class TimedValue {
    /**
     * Defaults to time 0 and an empty value string.
     */
    long time = 0;
    String value = "";
}
