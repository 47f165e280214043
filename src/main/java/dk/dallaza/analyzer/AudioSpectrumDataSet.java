package dk.dallaza.analyzer;

/**
 * Holds the latest FFT capture, a per-bin decaying dB level, and SIZE frequency groups that each
 * keep the loudest bin level within their span.
 */
public class AudioSpectrumDataSet
{
    private float[] dbLevels;
    private byte[] fftCaptures;

    private FrequencyGroup[] groups;

    public static final int SIZE = 16;
    public final static float DB_DROP_MAG = 0.6f;
    public static final float MAX_DB_VAL = (float) (10 * Math.log10(32258));        // Max audio sample: 32258
    public static final int MAX_FFT_VAL = 127;
    public static final int FFT_VALUE_BYTE_SIZE = 2;

    public AudioSpectrumDataSet()
    {
        groups = new FrequencyGroup[SIZE];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = new FrequencyGroup(i);
        }
    }

    public void setCaptureSize(int captureSize)
    {
        fftCaptures = new byte[captureSize];
        // A capture of 1024 bytes gives 512 bins, each read as a real byte followed by an
        // imaginary byte.
        dbLevels = new float[captureSize / FFT_VALUE_BYTE_SIZE];    // Each FFT value is represented by 2 bytes
    }

    public void updateDbLevels()
    {
        resetDbGroups();

        float dbLevel;
        // The first index is the DC component, which represents the average energy, so it is not added to any group
        for (int i = 0; i < dbLevels.length; i++)
        {
            int index = i * FFT_VALUE_BYTE_SIZE;
            byte real = fftCaptures[index];
            byte imaginary = fftCaptures[index + 1];

            // Both the real and imaginary part will be in the range [-128, 127], so we can disregard limits.
            float magnitude = (real * real) + (imaginary * imaginary);
            // A magnitude of zero gives negative infinity here, which is never stored because the
            // falling branch clamps at zero.
            dbLevel = (float) (10 * Math.log10(magnitude));       // 10 * log(I^2) -> 20 * log(I)

            // Falling levels drop slowly towards zero instead of following the signal directly
              if (dbLevel >= dbLevels[i]) {
                dbLevels[i] = dbLevel;
            } else {
                // Each frame without a louder value lowers the stored level by DB_DROP_MAG, so a
                // bin at 6 dB reaches zero after ten frames.
                dbLevels[i] = Math.max(dbLevels[i] = dbLevels[i] - DB_DROP_MAG, 0);
            }

            // Bin 0 is the DC component and is kept out of the groups.
            if (i > 0) {
                FrequencyGroup masterGroup = getGroup(i);
                if (masterGroup != null) {
                    masterGroup.updateDbLevel(dbLevels[i]);
                }
            }
        }
    }

    /**
     * Groups cover consecutive bin ranges in order. Bins past the sum of all spans fall in no
     * group and are dropped here.
     */
    private FrequencyGroup getGroup(int index)
    {
        int size = 0;
        for (FrequencyGroup g : groups) {
            size += g.getFrequencySpan();
            if (index < size) {
                return g;
            }
        }
        return null;
    }

    public void resetDbGroups()
    {
        for (FrequencyGroup g : groups) {
            g.reset();
        }
    }

    public FrequencyGroup[] getGroups() {
        return groups;
    }

    public byte[] getFftBytes() {
        return fftCaptures;
    }

    public static int getSize() {
        return SIZE;
    }
}
