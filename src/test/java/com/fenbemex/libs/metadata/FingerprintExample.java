/*
 * Fingerprints a WAV file named on the command line and registers PCM tracks for ChromaprintTest.
 * addWav checks the RIFF and WAVE tags and reads the rate and channel count from a fixed 44-byte
 * header. It then passes the samples to addPcm, which registers the shadow track and a decoder
 * that copies its input unchanged. The fingerprint is made only after the track is registered.
 */
package com.fenbemex.libs.metadata;

import android.media.MediaFormat;
import android.util.Pair;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Fingerprints a WAV file: {@code mvn -q test -Dtest=FingerprintExample -Dwav=FILE [-Dseconds=N]}.
 * Robolectric stands in for the device, so this class does the device's part: its extractor serves
 * the WAV's 16-bit PCM as the file's audio track, and a pass-through decoder hands it on.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintExample {

    @Test
    public void fingerprint() throws Exception {
        // The path comes from the wav property. The seconds property defaults to 0, which the
        // tests use for the whole track.
        String tPath = System.getProperty("wav");
        try (FileInputStream tIn = new FileInputStream(tPath)) {
            addWav(tIn.getFD(), Files.readAllBytes(Paths.get(tPath)));
            // Never cancelled, and progress is ignored. A null pair is printed as no fingerprint.
            Pair tPair = Chromaprint.fingerprintFile(tIn.getFD(), Integer.getInteger("seconds", 0),
                    () -> Boolean.FALSE, pValue -> { });
            System.out.println(tPair == null ? tPath + " gave no fingerprint."
                    : "FINGERPRINT=" + tPair.first + "\nDURATION=" + tPair.second);
        }
    }

    /**
     * Registers the samples of a 16-bit PCM WAV with a plain 44-byte header as the file's track;
     * a file that is not a RIFF WAVE gets none, as a device's extractor would find none.
     */
    static void addWav(FileDescriptor pFd, byte[] pWav) {
        // Anything shorter than 44 bytes or lacking the tags gets no track, so fingerprintFile
        // later finds no audio.
        if (pWav.length < 44 || !"RIFF".equals(new String(pWav, 0, 4, StandardCharsets.US_ASCII))
                || !"WAVE".equals(new String(pWav, 8, 4, StandardCharsets.US_ASCII))) {
            return;
        }
        ByteBuffer tHeader = ByteBuffer.wrap(pWav).order(ByteOrder.LITTLE_ENDIAN);
        // Per the WAV header layout, the sample rate is the little-endian int at offset 24 and the
        // channel count is the short at offset 22. Samples start at byte 44.
        addPcm(pFd, Arrays.copyOfRange(pWav, 44, pWav.length), tHeader.getInt(24), tHeader.getShort(22));
    }

    /**
     * Registers interleaved 16-bit PCM as an audio/raw track of the descriptor, and the
     * pass-through decoder of audio/raw.
     */
    static void addPcm(FileDescriptor pFd, byte[] pPcm, int pSampleRate, int pChannels) {
        MediaFormat tFormat =
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, pSampleRate, pChannels);
        // Bytes / 2 / channels gives frames, then × 1,000,000 / rate gives microseconds. The long
        // constant keeps the product from overflowing an int. For example, 652,680 stereo bytes at
        // 22050 Hz give 7,400,000 µs.
        tFormat.setLong(MediaFormat.KEY_DURATION, pPcm.length / 2 / pChannels * 1000000L / pSampleRate);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(pFd), tFormat, pPcm);
        // Input and output buffers are 8192 bytes each. The decoder copies each input buffer to
        // the output as it is.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (pIn, pOut) -> pOut.put(pIn)));
    }
}
