package com.velberex.narodmon;

import java.util.ArrayList;
import java.util.List;

/**
 * Нормализатор выборки: строит log10-версию значений и позволяет выполнить
 * обратное преобразование.
 */
class SampleNormalizer {
    private final List<SignalSample> samples = new ArrayList<>();
    private final List<SignalSample> logSamples = new ArrayList<>();

    /** Заполнить коллекцию линейных сэмплов, подлежащих нормализации. */
    void setSamples(List<SignalSample> src) {
        samples.clear();
        samples.addAll(src);
    }

    /**
     * Преобразовать линейные значения в log10-представление. Нулевые значения
     * заменяются на log10(0.01).
     * @return true, если преобразование выполнено.
     */
    boolean normalizeLog() {
        // An empty sample list throws at get(0). Because a nonnegative min is raised to 0.01, false
        // comes only from a negative level or from max <= 0, for example all levels zero.
        logSamples.clear();
        float min = samples.get(0).level;
        float max = min;
        for (SignalSample s : samples) {
            if (s.level > max) max = s.level;
            if (s.level < min) min = s.level;
        }
        if (min >= 0 && min < 0.01f) min = 0.01f;
        if (min <= 0 || max <= 0) return false;
        for (SignalSample s : samples) {
            SignalSample item = new SignalSample();
            item.timestamp = s.timestamp;
            // Level 100 becomes 2, and level 0 becomes log10(0.01) = -2.
            if (s.level != 0) item.level = (float) Math.log10(s.level);
            else item.level = (float) Math.log10(0.01);
            logSamples.add(item);
        }
        return true;
    }

    List<SignalSample> getLogSamples() {
        // Returns the internal list, so the next normalizeLog call changes what callers hold.
        return logSamples;
    }

    /** Обратное преобразование log10-значения к линейному. */
    float toLinear(float logValue) {
        // Inverse of normalizeLog for nonzero levels: toLinear(2) = 100.
        return (float) Math.pow(10, logValue);
    }
}
