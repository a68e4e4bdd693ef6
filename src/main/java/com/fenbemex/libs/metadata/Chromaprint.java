/*
 * Computes an audio fingerprint through a native chromaprint context reached by the handle held in
 * nativeContext. fingerprintFile finds the first audio track with MediaExtractor, decodes it with
 * MediaCodec, and passes the decoded output, read as native-order shorts, to the context between
 * nativeStart and nativeFinish. close frees the handle and zeroes it, and finalize calls close for
 * instances that were never closed. The cancel Callable is polled around every blocking step, and
 * progress is reported as counts of fed and target samples. Any throwable releases the decoder,
 * the extractor and the context before it is rethrown.
 */
package com.fenbemex.libs.metadata;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.webkit.ValueCallback;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.Callable;

import libs.ApiLevel;
import libs.Errors;
import libs.IoUtil;
import libs.TextUtil;

public class Chromaprint implements Closeable {

    /**
     * Zero means no native context or one already freed; close tests it so that nativeFree runs at
     * most once per context.
     */
    public long nativeContext;

    static {
        try {
            // A load failure is only logged, so later native calls would throw
            // UnsatisfiedLinkError.
            System.loadLibrary("chromaprint");
        } catch (Throwable th) {
            Log.e("CHROMAPRINT", th.toString());
        }
    }

    public Chromaprint() {
        // A zero handle means the native side could not allocate a context.
        nativeContext = nativeNew(1);
        if (nativeContext == 0) {
            Errors.fail("Could not initialize Chromaprint context.");
            // If fail returns, throw null raises a NullPointerException, so the constructor never
            // completes with a zero handle.
            throw null;
        }
    }

    @Override
    public final void close() {
        if (nativeContext != 0) {
            nativeFree(nativeContext);
            // Zeroing makes a second close, or finalize after close, a no-op.
            nativeContext = 0;
        }
    }

    @Override
    public final void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Decodes the first audio track and fingerprints at most {@code pLength} seconds of it
     * (the whole track when {@code pLength <= 0}).
     * Returns the fingerprint paired with the track duration in seconds, or null.
     */
    public static Pair fingerprintFile(FileDescriptor pFd, int pLength, Callable pCancel, final ValueCallback pOnProgress) throws Exception {
        // Declared outside the try so that the catch block can release whatever was created before
        // the failure.
        Chromaprint tChromaprint = null;
        MediaCodec tDecod = null;
        // Below Jelly Bean the method returns null without reading the descriptor.
        if (ApiLevel.sdkInt() >= Build.VERSION_CODES.JELLY_BEAN) {
            MediaExtractor tEx = new MediaExtractor();
            Pair pair = null;
            try {
                if (pFd == null || !pFd.valid()) {
                    tEx.release();
                    return null;
                }
                tEx.setDataSource(pFd);
                int tTrack = -1;
                int tDuTotal = 0;
                // Only the first track whose MIME type starts with audio/ is used.
                for (int i = 0; i < tEx.getTrackCount(); i++) {
                    if (((Boolean) pCancel.call()).booleanValue()) {
                        throw new InterruptedException();
                    }
                    MediaFormat tForm = tEx.getTrackFormat(i);
                    String tMimetype = tForm.getString(MediaFormat.KEY_MIME);
                    if (tMimetype != null && tMimetype.startsWith("audio/")) {
                        tTrack = i;
                        if (tForm.containsKey(MediaFormat.KEY_DURATION)) {
                            // The duration is in microseconds and is rounded to whole seconds, for
                            // example 183,600,000 becomes 183.6 and then 184.
                            tDuTotal = (int) Math.round(tForm.getLong(MediaFormat.KEY_DURATION) / 1000000.0d);
                        }
                        break;
                    }
                }
                // Without a duration key tDuTotal stays 0, so with no length limit tEnd is 0 and
                // the loop runs to the end of stream.
                int tDuLimit;
                if (pLength <= 0) {
                    tDuLimit = tDuTotal;
                } else {
                    // For example, pLength 30 with a 184 s track gives 30, pLength 300 gives 184,
                    // and an unknown duration (0) gives pLength.
                    tDuLimit = tDuTotal > 0 ? Math.min(pLength, tDuTotal) : pLength;
                }
                if (tTrack < 0) {
                    tEx.release();
                    return null;
                }
                tEx.selectTrack(tTrack);
                MediaFormat tForm2 = tEx.getTrackFormat(tTrack);
                // A missing key throws here, and the catch releases the extractor before
                // rethrowing.
                int tSampleRate = tForm2.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int tChannNo = tForm2.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                String tMime = tForm2.getString(MediaFormat.KEY_MIME);
                if (TextUtil.isEmpty(tMime)) {
                    tEx.release();
                    return null;
                }
                if (((Boolean) pCancel.call()).booleanValue()) {
                    throw new InterruptedException();
                }
                tDecod = MediaCodec.createDecoderByType(tMime);
                tDecod.configure(tForm2, null, null, 0);
                tDecod.start();
                ByteBuffer[] tIn = null;
                ByteBuffer[] tOut = null;
                // From Lollipop buffers are fetched per index; earlier the arrays are fetched once
                // and refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
                boolean tLollipop = ApiLevel.isAtLeastLollipop();
                if (!tLollipop) {
                    tIn = tDecod.getInputBuffers();
                    tOut = tDecod.getOutputBuffers();
                }
                tChromaprint = new Chromaprint();
                tChromaprint.nativeStart(tChromaprint.nativeContext, tSampleRate, tChannNo);
                MediaCodec.BufferInfo tInf = new MediaCodec.BufferInfo();
                boolean tInputEnded = false;
                // Starts at 4096 and is replaced by a larger array whenever a decoded chunk has
                // more samples.
                short[] tTemp = new short[4096];
                boolean tDone = false;
                // total number of samples (all channels) to feed
                long tEnd = (long) tDuLimit * tSampleRate * tChannNo;
                long tFed = 0;
                // Ends when the decoder reports end of stream or, if tEnd is positive, when tEnd
                // samples have been fed.
                while (!tDone) {
                    if (((Boolean) pCancel.call()).booleanValue()) {
                        throw new InterruptedException();
                    }
                    if (!tInputEnded) {
                        // Waits at most 10 ms, so the cancel check and output draining keep
                        // running while no input buffer is free.
                        int tInIndex = tDecod.dequeueInputBuffer(10000);
                        if (((Boolean) pCancel.call()).booleanValue()) {
                            throw new InterruptedException();
                        } else if (tInIndex >= 0) {
                            ByteBuffer tBuf = tLollipop ? tDecod.getInputBuffer(tInIndex) : tIn[tInIndex];
                            if (tBuf != null) {
                                int tLen = tEx.readSampleData(tBuf, 0);
                                // A negative length means the extractor has no more data, so an
                                // empty buffer flagged end of stream is queued to let the decoder
                                // flush.
                                if (tLen < 0) {
                                    tDecod.queueInputBuffer(tInIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    tInputEnded = true;
                                } else {
                                    tDecod.queueInputBuffer(tInIndex, 0, tLen, tEx.getSampleTime(), 0);
                                    tEx.advance();
                                }
                            }
                        }
                    }
                    int tOutIndex = tDecod.dequeueOutputBuffer(tInf, 10000);
                    if (((Boolean) pCancel.call()).booleanValue()) {
                        throw new InterruptedException();
                    } else if (tOutIndex >= 0) {
                        ByteBuffer tBuf2 = tLollipop ? tDecod.getOutputBuffer(tOutIndex) : tOut[tOutIndex];
                        if (tBuf2 != null && tInf.size > 0) {
                            // Before Lollipop the array's buffers keep their bounds, so they are
                            // set to the decoded range.
                            ((Buffer) tBuf2).limit(tInf.offset + tInf.size).position(tInf.offset);
                            // Interleaved samples of all channels are counted together, so 4608
                            // bytes give 2304 shorts.
                            ShortBuffer tSBuf = tBuf2.order(ByteOrder.nativeOrder()).asShortBuffer();
                            int tSize = tSBuf.remaining();
                            if (tTemp.length < tSize) {
                                tTemp = new short[tSize];
                            }
                            tSBuf.get(tTemp, 0, tSize);
                            tChromaprint.nativeFeed(tChromaprint.nativeContext, tTemp, tSize);
                            tFed += tSize;
                            // For example, 30 s of 44.1 kHz stereo gives tEnd = 30 * 44100 * 2 =
                            // 2,646,000, and the last chunk may overshoot it; a tEnd of 0 feeds
                            // until end of stream.
                            if (tEnd > 0 && tFed >= tEnd) {
                                tDone = true;
                            }
                            // The second element is 0 when no limit applies.
                            pOnProgress.onReceiveValue(new Long[]{tFed, tEnd});
                        }
                        // Empty buffers are released too, so the decoder can reuse every index.
                        tDecod.releaseOutputBuffer(tOutIndex, false);
                        if ((tInf.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            tDone = true;
                        }
                    } else if (tOutIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED && !tLollipop) {
                        tOut = tDecod.getOutputBuffers();
                    }
                }
                if (((Boolean) pCancel.call()).booleanValue()) {
                    throw new InterruptedException();
                }
                String tFingerprint = tChromaprint.nativeFinish(tChromaprint.nativeContext);
                // A null or empty fingerprint leaves pair null.
                if (tFingerprint != null && tFingerprint.length() > 0) {
                    // The pair carries the track's full duration, not the length that was
                    // fingerprinted.
                    pair = new Pair(tFingerprint, tDuTotal);
                }
            } catch (Throwable th) {
                // Each release is guarded so that a failing stop cannot hide the original
                // throwable.
                if (tDecod != null) {
                    try {
                        tDecod.stop();
                        tDecod.release();
                    } catch (Exception e2) {
                    }
                }
                tEx.release();
                IoUtil.closeQuietly(tChromaprint);
                throw th;
            }
            try {
                // Stop and release errors are ignored on the normal path as well.
                tDecod.stop();
                tDecod.release();
            } catch (Exception e) {
            }
            tEx.release();
            IoUtil.closeQuietly(tChromaprint);
            return pair;
        }
        return null;
    }

    /**
     * The length counts shorts in samples, interleaved across channels.
     */
    private native boolean nativeFeed(long context, short[] samples, int length);

    private native String nativeFinish(long context);

    private native void nativeFree(long context);

    private native long nativeNew(int algorithm);

    /**
     * Must be called once before nativeFeed, with the decoded track's sample rate and channel
     * count.
     */
    private native boolean nativeStart(long context, int sampleRate, int channels);

}
