package com.velberex.narodmon;

/** Точка выборки: время и значение. */
class SignalSample {
    /**
     * Fields start at zero. SampleNormalizer maps a zero level specially.
     */
    long timestamp = 0;
    float level = 0;
}
