/*
 * Tests Chromaprint.fingerprintFile and the native context of a Chromaprint instance under
 * Robolectric, with tracks registered through FingerprintExample. Each test opens a real file only
 * to get a valid descriptor, and registers PCM for it. The shadow extractor serves that PCM in
 * place of the file's content. mFiles keeps those streams so that closeFiles can close them after
 * each test. The cancel check NEVER and the progress callback IGNORED are passed when a test does
 * not look at cancelling or progress.
 */
package com.fenbemex.libs.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaCodec;
import android.os.Build;
import android.util.Pair;
import android.webkit.ValueCallback;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChromaprintTest {

    /**
     * Always returns false, so a run given it is never cancelled.
     */
    private static final Callable NEVER = () -> Boolean.FALSE;

    /**
     * Discards every progress report.
     */
    private static final ValueCallback IGNORED = pValue -> { };

    private final List<FileInputStream> mFiles = new ArrayList<>();

    @After
    public void closeFiles() throws Exception {
        // Runs after every test, so each descriptor stays valid until that test has finished.
        for (FileInputStream tIn : mFiles) {
            tIn.close();
        }
    }

    /** A new descriptor whose one audio track is a sine of 7.4 s at 22050 Hz, stereo. */
    private FileDescriptor sine(int pHz) throws Exception {
        // Allocates 74 × 2205 frames (7.4 s at 22050 Hz) × 2 channels × 2 bytes, which is 652,680
        // bytes.
        ByteBuffer tPcm = ByteBuffer.allocate(74 * 2205 * 2 * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; tPcm.hasRemaining(); i++) {
            // i / 2 is the frame index, so both channels of a frame get the same 16-bit sample,
            // with amplitude 8000.
            tPcm.putShort((short) (8000 * Math.sin(2 * Math.PI * pHz * (i / 2) / 22050)));
        }
        FileInputStream tIn = new FileInputStream("pom.xml");
        mFiles.add(tIn);
        FingerprintExample.addPcm(tIn.getFD(), tPcm.array(), 22050, 2);
        return tIn.getFD();
    }

    @Test
    public void contextIsHeldUntilClosed() {
        Chromaprint tChromaprint = new Chromaprint();
        // A live instance must hold a nonzero context. After close it must be zero, and a second
        // close must not fail.
        assertNotEquals(0, tChromaprint.nativeContext);
        tChromaprint.close();
        assertEquals(0, tChromaprint.nativeContext);
        tChromaprint.close();
    }

    @Test
    public void fingerprintsTheWholeTrackOrItsFirstSeconds() throws Exception {
        FileDescriptor tFd = sine(440);
        Pair tWhole = Chromaprint.fingerprintFile(tFd, 0, NEVER, IGNORED);
        assertTrue(((String) tWhole.first).length() > 0);
        // The 7.4 s track is expected to report 7, a whole number of seconds.
        assertEquals(7, tWhole.second);
        // The same PCM must give the same fingerprint each time, while a 660 Hz sine must give a
        // different one.
        assertEquals(tWhole.first, Chromaprint.fingerprintFile(tFd, 0, NEVER, IGNORED).first);
        assertNotEquals(tWhole.first, Chromaprint.fingerprintFile(sine(660), 0, NEVER, IGNORED).first);
        // A limit of 3 seconds gives a shorter fingerprint, but the duration still describes the
        // whole track.
        Pair tPart = Chromaprint.fingerprintFile(tFd, 3, NEVER, IGNORED);
        assertTrue(((String) tPart.first).length() < ((String) tWhole.first).length());
        assertEquals(7, tPart.second);
    }

    @Test
    public void reportsProgressUpToTheEnd() throws Exception {
        List<Long[]> tReports = new ArrayList<>();
        Chromaprint.fingerprintFile(sine(440), 0, NEVER, pValue -> tReports.add((Long[]) pValue));
        Long[] tLast = tReports.get(tReports.size() - 1);
        // The expected end is 308,700, which is 7 s × 22050 Hz × 2 channels. The first value of
        // the last report must reach at least that. More than one report means progress was
        // reported during the run and not only at its end.
        assertEquals(7L * 22050 * 2, tLast[1].longValue());
        assertTrue(tLast[0] >= tLast[1]);
        assertTrue(tReports.size() > 1);
    }

    /** As before Lollipop, an output buffer of the array keeps its whole capacity as bounds. */
    @Implements(MediaCodec.class)
    public static class ShadowPreLollipopCodec extends ShadowMediaCodec {
        @Implementation
        @Override
        protected void validateOutputByteBuffer(ByteBuffer[] pBuffers, int pIndex,
                MediaCodec.BufferInfo pInfo) {
            // clear sets the position to 0 and the limit to the capacity, so the buffer's bounds
            // cover all 8192 bytes, not only the decoded ones.
            pBuffers[pIndex].clear();
        }
    }

    @Test
    @Config(shadows = ShadowPreLollipopCodec.class)
    public void feedsOnlyTheDecodedBytesBeforeLollipop() throws Exception {
        // Set to 19 so that ApiLevel reports a level before Lollipop for this run.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        FileInputStream tIn = new FileInputStream("pom.xml");
        mFiles.add(tIn);
        // 88,200 bytes of silent mono, which is 44,100 samples. 88,200 is not a multiple of 8192,
        // so the last output buffer is only partly filled.
        FingerprintExample.addPcm(tIn.getFD(), new byte[2 * 22050 * 2], 22050, 1);
        List<Long[]> tReports = new ArrayList<>();
        Chromaprint.fingerprintFile(tIn.getFD(), 0, NEVER, pValue -> tReports.add((Long[]) pValue));
        // The count must be exactly 44,100 samples. If the unfilled capacity of the last buffer
        // were fed too, the count would be higher.
        assertEquals(2L * 22050, tReports.get(tReports.size() - 1)[0].longValue());
    }

    @Test
    public void cancelEndsTheRunAndTheNextRunStillWorks() throws Exception {
        FileDescriptor tFd = sine(440);
        int[] tPolls = {0};
        try {
            // The check returns true from its 21st poll onwards, so the run must end with
            // InterruptedException before it finishes.
            Chromaprint.fingerprintFile(tFd, 0, () -> ++tPolls[0] > 20, IGNORED);
            fail("not cancelled");
        } catch (InterruptedException e) {
        }
        // A full run on the same descriptor must still succeed after the cancelled one.
        assertNotNull(Chromaprint.fingerprintFile(tFd, 0, NEVER, IGNORED));
    }

    @Test
    public void noFingerprintWithoutAValidDescriptorOrAnAudioTrack() throws Exception {
        assertNull(Chromaprint.fingerprintFile(null, 0, NEVER, IGNORED));
        // A new FileDescriptor is not valid, so no fingerprint is expected.
        assertNull(Chromaprint.fingerprintFile(new FileDescriptor(), 0, NEVER, IGNORED));
        FileInputStream tIn = new FileInputStream("pom.xml");
        mFiles.add(tIn);
        // The bytes are shorter than 44, so addWav registers no track, and the run must find no
        // audio.
        FingerprintExample.addWav(tIn.getFD(), "not a wave".getBytes(StandardCharsets.US_ASCII));
        assertNull(Chromaprint.fingerprintFile(tIn.getFD(), 0, NEVER, IGNORED));
    }
}
