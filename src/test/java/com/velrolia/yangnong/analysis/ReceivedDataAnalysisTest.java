/*
 * Builds BLE frames by hand and checks how ReceivedDataAnalysis reads them. A valid 0xD1 wave
 * frame must give the scaled samples and the same statistics, spectrum and largest line that
 * DataAnalysis computes from those samples. Frames broken in one place each must give their own
 * error code. getMaxFD must keep its four largest lines in order, and a temperature must come from
 * a sensor's curve file and the emissivity.
 */
package com.velrolia.yangnong.analysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.veltetec.xj.data.aicdataanalysis.DataAnalysis;
import com.veltetec.xj.data.aicdataanalysis.FreDomainPara;
import com.velrolia.yangnong.common.Constants;
import com.velrolia.yangnong.common.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;

/** Issue 8, job 4: the frame checks and the values ReceivedDataAnalysis derives. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedDataAnalysisTest {

    /**
     * Writes the low 8 bits of the sum of all earlier bytes into the last byte, in place, and
     * returns the same array. For example, 0x7D + 0x14 = 0x91 leaves 0x91. Call it again after any
     * change, or the frame fails the CRC check.
     */
    private static byte[] withCrc(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    /** 0xD1 frame, unit 1 (acceleration), 8 points of the given counts. */
    private static byte[] wave(short... counts) {
        // There are 20 bytes before the samples and 20 after, 2 bytes per sample. For 8 samples
        // that is 16 + 40 = 56 bytes.
        byte[] frame = new byte[counts.length * 2 + 40];
        frame[0] = 0x7D;
        frame[1] = 0x14;
        frame[2] = (byte) 0xD1;
        frame[5] = 1;
        // The sample count takes one byte, so it must stay below 256.
        frame[9] = (byte) counts.length;
        for (int i = 0; i < counts.length; i++) {
            // Samples are big-endian from byte 20 on; 1000 is 0x03E8, written as 0x03 then 0xE8.
            frame[20 + 2 * i] = (byte) (counts[i] >> 8);
            frame[21 + 2 * i] = (byte) counts[i];
        }
        // The first four trailer bytes carry the 0x7D marker that the Error_OtherUnmatch case
        // below breaks.
        Arrays.fill(frame, frame.length - 20, frame.length - 16, (byte) 0x7D);
        return withCrc(frame);
    }

    /**
     * A 20-byte frame with the command at byte 2 and a big-endian 32-bit value in bytes 3 to 6.
     * For example, 1200000 is 0x00124F80.
     */
    private static byte[] value(int command, int value) {
        return withCrc(new byte[]{0x7D, 0x14, (byte) command, (byte) (value >> 24), (byte) (value >> 16),
                (byte) (value >> 8), (byte) value, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    }

    @Test
    public void checksFramesAndAnalysesTheWaveWithDataAnalysis() {
        // With these parameters, each count scales by 0.002: 1000 becomes 2 and -2000 becomes -4,
        // as the expected array shows.
        ReceivedDataAnalysis analysis = new ReceivedDataAnalysis(2f, 1f, 1f, 0f);
        byte[] frame = wave((short) 1000, (short) -2000, (short) 3000, (short) -4000, (short) 500, (short) 0, (short) -500, (short) 250);
        assertEquals(0, analysis.getDataFromBLE(frame, (byte) 0xD1));
        float[] expected = {2, -4, 6, -8, 1, 0, -1, 0.5f};
        assertArrayEquals(expected, analysis.getWaveFloatData(2560), 1e-6f);
        DataAnalysis da = new DataAnalysis();
        // Delta 0, because both sides must run the same computation on the same samples.
        assertEquals(da.getValidValue(expected), analysis.getValidValue(), 0);
        assertEquals(da.getFengFengValue(expected), analysis.getFengFengValue(), 0);
        assertEquals(da.GetKurtosisFactor(expected, 8), analysis.GetKurtosisFactor(), 1e-9);
        assertEquals(da.GetClearanceFactor(expected, 8), analysis.GetClearanceFactor(), 1e-9);
        assertArrayEquals(da.getFFTDataArrayY(8, 2560, null, expected), analysis.getFFTDataArrayY(), 1e-6f);
        // Only the frequency of the largest line is compared.
        assertEquals(da.getMaxFD(da.getFFTDataArrayY(8, 2560, null, expected), 2560, 8)[0].Fre, analysis.getMaxFD()[0].Fre, 0);

        byte[] bad = frame.clone();
        // The CRC is recomputed after each change, so only the header is wrong and the header
        // error is the one reported.
        bad[0] = 0x7E;
        assertEquals(Constants.Error_HeaderUnmatch, analysis.getDataFromBLE(withCrc(bad), (byte) 0xD1));
        bad = frame.clone();
        // Here the CRC is left wrong on purpose, with everything else intact.
        bad[bad.length - 1]++;
        assertEquals(Constants.Error_CRCUnmatch, analysis.getDataFromBLE(bad, (byte) 0xD1));
        // The frame is two bytes short while its count byte still says 8 samples, so the length
        // check fails.
        assertEquals(Constants.Error_LengthUnmatch, analysis.getDataFromBLE(withCrc(Arrays.copyOf(frame, frame.length - 2)), (byte) 0xD1));
        // A valid 0xD6 value frame read when 0xD3 is expected gives the command error.
        assertEquals(Constants.Error_CommandUnmatch, analysis.getDataFromBLE(value(0xD6, 1), (byte) 0xD3));
        bad = frame.clone();
        // Zeroing the first trailer marker byte leaves header, CRC, length and command valid.
        bad[bad.length - 20] = 0;
        assertEquals(Constants.Error_OtherUnmatch, analysis.getDataFromBLE(withCrc(bad), (byte) 0xD1));
    }

    /** expected: magnitude and bin of the four largest lines, largest first; 8 Hz over 4 points is 2 Hz a bin. */
    private static void assertLines(float[] spectrum, float... expected) {
        // 4 points at 8 Hz give 2 Hz a bin, which is why each expected bin is doubled below.
        FreDomainPara[] fd = new DataAnalysis().getMaxFD(spectrum, 8, 4);
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[2 * i], fd[i].M, 0);
            assertEquals(expected[2 * i + 1] * 2, fd[i].Fre, 0);
        }
    }

    @Test
    public void keepsTheFourLargestLinesInOrder() {
        // each line a new largest, then each line a new second largest
        assertLines(new float[]{1, 2, 3, 4, 5}, 5, 4, 4, 3, 3, 2, 2, 1);
        // Bin 0 keeps the largest line, and the value 1 at bin 1 is dropped as the fifth largest.
        assertLines(new float[]{5, 1, 2, 3, 4}, 5, 0, 4, 4, 3, 3, 2, 2);
    }

    @Test
    public void temperatureFromTheSensorsCurveAndTheEmissivity() throws Exception {
        // The curve file for sensor "AA:BB" is named from the address without colons. It is
        // written as volts:degrees points joined by "*", here (0, 0), (1, 100) and (2, 150).
        try (FileOutputStream out = new FileOutputStream(new Setting().getData_Media_Director(6) + "AABB-temp.txt")) {
            out.write("0.0:0*1.0:100*2.0:150".getBytes("UTF-8"));
        }
        // The last parameter, 2, is the T that is added to the curve's temperature.
        ReceivedDataAnalysis analysis = new ReceivedDataAnalysis(1f, 1f, 1f, 2f);
        analysis.InputTempPrams("AA:BB", 0);
        // 1200000 is read as microvolts, giving the 1.2 V checked below.
        assertEquals(0, analysis.getDataFromBLE(value(0xD6, 1200000), (byte) 0xD6));
        // 1.2 V at emissivity 0.8 is 1.5 V of a black body: half way from 100 to 150, plus T
        double[] result = analysis.getTemperature(0.8f);
        assertEquals(1.2, result[0], 1e-9);
        // 1.2 / 0.8 = 1.5 V lies half way between 100 and 150, which gives 125; adding T = 2 gives
        // 127.
        assertEquals(127, result[1], 1e-4);
    }
}
