/*
 * Tracks the loudest dB level reported for one band of FFT bins since its last reset, and fixes
 * how many bins that band covers.
 */
package dk.dallaza.analyzer;

public class FrequencyGroup
{
    private float dbLevel;
    private final int index;
    private final int frequencySpan;

    public FrequencyGroup(int index)
    {
        this.index = index;
        frequencySpan = calcFrequencySpan(index);
    }

    public float getDbLevel() {
        return dbLevel;
    }

    public void updateDbLevel(float dbLevel) {
        this.dbLevel = Math.max(this.dbLevel, dbLevel);
    }

    private int calcFrequencySpan(int index)
    {
        // Index 0 gives ceil(128.2 * 16^-0.874) = ceil(11.36) = 12 bins and index 15 gives 129, so
        // higher groups span more bins.
        double span = 128.2 * Math.pow(16 - index, -0.874);
        return (int) Math.ceil(span);
    }

    public int getFrequencySpan() {
        return frequencySpan;
    }

    public int getIndex() {
        return index;
    }

    public void reset() {
        dbLevel = 0;
    }
}
