/*
 * Drives the TalkingABC activity under Robolectric with the C++ side and the microphone both
 * replaced. CppSide takes the place of the native method that AndroidNDKHelper sends through, so
 * tests see which methods reached the game. The AudioRecord source hands out one buffer per level
 * offered in levels and releases processed when the next read comes. Calls enter the way the game
 * makes them, through ReceiveCppMessage, and then the main looper is run.
 */
package com.brabelio.abc;

import static org.junit.Assert.*;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.brabelio.easyndk.classes.AndroidNDKHelper;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.nio.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import org.cocos2dx.lib.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TalkingABCTest.CppSide.class)
public class TalkingABCTest {
    /**
     * Written little-endian by the source below, LOUD becomes the byte pair 0x00, 0xC0.
     */
    private static final short LOUD = -16384, QUIET = 100;

    /** Plays the game's C++ side. */
    @Implements(AndroidNDKHelper.class)
    public static class CppSide {
        static final List<String> received = new ArrayList<>();
        static double volume;

        @Implementation
        protected static void CPPNativeCallHandler(String json) throws Exception {
            JSONObject message = new JSONObject(json);
            received.add(message.getString("method"));
            volume = message.getJSONObject("params").optDouble("volume");
        }
    }

    // The microphone hears a buffer for each level handed to it.
    private final SynchronousQueue<Short> levels = new SynchronousQueue<>();
    /**
     * With a loop like ExtAudioRecorder's, which reads again only after appending, this release
     * means the previous buffer has been written and its peak counted.
     */
    private final Semaphore processed = new Semaphore(0);
    private final File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.valdetor.abc.ru/main.10031.com.valdetor.abc.ru.obb");
    private TalkingABC activity;

    @Before
    public void launch() throws Exception {
        CppSide.received.clear();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            boolean handedOut;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean block) {
                if (handedOut)
                    processed.release();
                Short level = null;
                // The short wait keeps the read from blocking; with no level offered it returns 0,
                // which a caller that only appends positive counts skips.
                try { level = levels.poll(5, TimeUnit.MILLISECONDS); } catch (InterruptedException e) {}
                handedOut = level != null;
                for (int i = 0; handedOut && i < size; i += 2) {
                    data[offset + i] = (byte) (short) level;
                    data[offset + i + 1] = (byte) (level >> 8);
                }
                return handedOut ? size : 0;
            }
        });
        // With storage mounted and the expansion file present, the activity is expected to keep
        // running; finishesWithoutExpansionFile() breaks each in turn.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        obb.getParentFile().mkdirs();
        obb.createNewFile();
        activity = Robolectric.buildActivity(TalkingABC.class).setup().get();
    }

    @After
    public void cancelTake() {
        activity.stopRecordForced(null);
    }

    private static String message(String method) {
        return "{\"method\":\"" + method + "\",\"params\":{}}";
    }

    private static void cppCalls(String method) {
        AndroidNDKHelper.ReceiveCppMessage(message(method));
        // The bridge only posts to the main looper, so the receiver's method runs here and not
        // inside ReceiveCppMessage.
        ShadowLooper.idleMainLooper();
    }

    /** The microphone hears one buffer at this level, then the 300 ms step passes. */
    private void check(short level) throws Exception {
        // offer() succeeds only while the reader waits in poll(), and tryAcquire() then waits for
        // the next read; both have time limits, so a stuck reader fails the test instead of
        // hanging it.
        assertTrue(levels.offer(level, 1, TimeUnit.SECONDS) && processed.tryAcquire(1, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private static long logged(String text) {
        return ShadowLog.getLogsForTag("ABC").stream().filter(log -> log.msg.startsWith(text)).count();
    }

    /** Checks the header's sizes against the file, returns the first sample. */
    private short completeWav() throws Exception {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(activity.getFilesDir(), "mic_record.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // For a data size d the file is 44 + d bytes, so the RIFF size at offset 4 must be 36 + d
        // and the data size at offset 40 must be d.
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        assertEquals(wav.capacity() - 44, wav.getInt(40));
        return wav.capacity() > 44 ? wav.getShort(44) : 0;
    }

    @Test
    public void launchesWithExpansionFile() {
        assertFalse(activity.isFinishing());
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertEquals(obb.getPath(), Cocos2dxHelper.apkPath);
        assertEquals(obb.getPath(), Cocos2dxMusic.obbFile);
        assertTrue(Fabric.kits[0] instanceof com.crashlytics.android.Crashlytics);
        int hidden = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
    }

    @Test
    public void finishesWithoutExpansionFile() {
        // Two separate cases: storage not mounted, then mounted but with the expansion file
        // deleted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(Robolectric.buildActivity(TalkingABC.class).setup().get().isFinishing());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        obb.delete();
        assertTrue(Robolectric.buildActivity(TalkingABC.class).setup().get().isFinishing());
    }

    @Test
    public void bridgeCallsKnownMethodsOnTheUiThread() throws Exception {
        Thread glThread = new Thread(() -> AndroidNDKHelper.ReceiveCppMessage(message("record")));
        glThread.start();
        glThread.join();
        // The record call is still queued on the main looper, so nothing has started yet.
        assertEquals(0, logged("Recording starting"));
        // Runs the queued record; the receiver is expected to have no noSuchMethod, so the bridge
        // only logs it and queues nothing.
        cppCalls("noSuchMethod");
        AndroidNDKHelper.ReceiveCppMessage("not json");
        assertEquals(1, logged("Recording starting"));
        assertTrue(CppSide.received.isEmpty());
    }

    @Test
    public void recordsTakeFromLoudToQuiet() throws Exception {
        cppCalls("record");
        cppCalls("record");
        assertEquals(1, logged("Recording starting"));
        check(QUIET);
        check(LOUD);
        assertEquals(Arrays.asList("volumeUpdate"), CppSide.received);
        // 16384 / 32767 ≈ 0.50002, compared exactly with a zero delta.
        assertEquals(-LOUD / 32767.0, CppSide.volume, 0);
        check(LOUD);
        check(QUIET);
        // The quiet buffer after loud ones ends the take and sends recordingDone.
        assertEquals(Arrays.asList("volumeUpdate", "volumeUpdate", "recordingDone"), CppSide.received);
        assertEquals("the silent start is dropped", LOUD, completeWav());
    }

    @Test
    public void stopRecordIsIgnoredBeforeTheFirstCheck() throws Exception {
        cppCalls("record");
        cppCalls("stopRecord");
        check(LOUD);
        cppCalls("stopRecord");
        assertEquals(LOUD, completeWav());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A second of idle time brings no recordingDone once stopRecord has finished the take.
        assertEquals(Arrays.asList("volumeUpdate"), CppSide.received);
    }

    @Test
    public void stopRecordForcedCancelsBeforeTheFirstCheck() throws Exception {
        cppCalls("record");
        cppCalls("stopRecordForced");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(CppSide.received.isEmpty());
        // Even a cancelled take must leave a WAV whose header sizes match its length.
        completeWav();
        cppCalls("record");
        assertEquals(2, logged("Recording starting"));
        cppCalls("stopRecordForced");
        cppCalls("stopRecord");
        // The stopRecord that follows a forced stop is expected to log exactly one failure.
        assertEquals(1, logged("Stop failed"));
    }
}
