/*
 * Covers the crash-report path of GameDumps. Dump files appear in GameDumps.dir, either written by
 * a real crashing game process or forged here as binary site records, engine .crash text, login
 * .who files and protobuf tombstones attached to exit records. drain turns them into JSON reports
 * and uploads them to the stub server, which stores each one it receives in the reports directory.
 * Accepted reports leave .ack files and rejected ones a .rejected file, and uploaded() reads back
 * what the server stored.
 */
package com.welvifen.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivityManager;

/** Crash reports: the native library, exit history, drain and upload, the periodic job. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrashReportTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File reports;

    @Before
    public void start() throws Exception {
        LauncherHost.device();
        // Each test gets its own temporary reports directory, so uploaded() sees only this test's
        // reports.
        reports = Files.createTempDirectory("reports").toFile();
        LauncherHost.server(LauncherHost.client(), "--reports", reports.getPath());
    }

    @After
    public void stop() throws Exception {
        LauncherHost.stopServer();
    }

    private File dir() {
        File dir = GameDumps.dir(context);
        // mkdirs makes the dump directory exist before tests write into or list it, since
        // listFiles returns null for a missing directory.
        dir.mkdirs();
        return dir;
    }

    /** Files written in the last 3 s are still being written: these are made older. */
    private void settle(File folder) {
        // Sets every file's time 5 s back, past the 3 s window. The folder must exist, because
        // listFiles returns null for a missing one.
        for (File file : folder.listFiles()) file.setLastModified(System.currentTimeMillis() - 5_000);
    }

    private List<JSONObject> uploaded() throws Exception {
        List<JSONObject> all = new java.util.ArrayList<>();
        // Yields one JSON object per stored file, in listFiles order, which is not defined; tests
        // that compare several reports sort them first.
        for (File file : reports.listFiles()) all.add(new JSONObject(Files.readString(file.toPath())));
        return all;
    }

    /** A 200-byte site record as the native library writes it. */
    private static byte[] site(int signal, int tid, long at, String library, long offset) {
        // Little-endian layout: four ints and a timestamp take 24 bytes, the zero-padded 80-byte
        // library name ends at 104, the offset ends at 112, and the rest of the 200 bytes stays
        // zero. The library name must fit in 80 ASCII bytes, or arraycopy throws.
        ByteBuffer record = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        record.putInt(0x3156434E).putInt(signal).putInt(1).putInt(tid).putLong(at);
        byte[] name = new byte[80];
        System.arraycopy(library.getBytes(StandardCharsets.US_ASCII), 0, name, 0, library.length());
        record.put(name).putLong(offset);
        return record.array();
    }

    private static void varint(ByteArrayOutputStream out, long value) {
        // Writes a base-128 varint: seven bits per byte, low bits first, with the high bit set on
        // every byte but the last. For example, 300 is written as 0xAC then 0x02.
        while ((value & ~0x7fL) != 0) {
            out.write((int) (value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    private static byte[] message(Object... tagsAndValues) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Takes tag and value pairs. Each tag is written as a varint, a byte array gets a varint
        // length prefix, and a number is written as a varint, so an argument list of odd length
        // throws.
        for (int index = 0; index < tagsAndValues.length; index += 2) {
            int tag = (Integer) tagsAndValues[index];
            varint(out, tag);
            Object value = tagsAndValues[index + 1];
            if (value instanceof byte[]) {
                varint(out, ((byte[]) value).length);
                out.writeBytes((byte[]) value);
            } else {
                varint(out, ((Number) value).longValue());
            }
        }
        return out.toByteArray();
    }

    /** A tombstone in protobuf form: pid, tid, signal and the crashing thread's frames. */
    private static byte[] tombstone(int pid, int tid, int signal, int frames) {
        ByteArrayOutputStream stack = new ByteArrayOutputStream();
        // Each frame is a nested message holding a rising pc that starts at 0x100 and the library
        // path, so the number of frames is what the tests check later.
        for (int index = 0; index < frames; index++) {
            stack.writeBytes(message(34, message(8, 0x100 + index, 50, "/data/app/lib/libmain.so".getBytes())));
        }
        return message(8, 3, 40, pid, 48, tid, 82, message(8, signal, 24, 2),
                130, message(8, tid, 18, stack.toByteArray()));
    }

    @Test
    public void nativeGameCrashesAreRecordedAndEachIsSentOnce() throws Exception {
        // Two game processes crash in turn; the second sends the first's report, the launcher's
        // next start the second's, and the first is not sent again (one app, one salt).
        for (String login : List.of("vk4", "dc.tester-9")) {
            // Each login runs CrashingGame in a separate JVM with this JVM's classpath and
            // arguments, pointed at the app's data directory. Its hs_err file and output go to
            // files under target.
            List<String> command = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                    "-cp", System.getProperty("java.class.path")));
            command.addAll(java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments());
            command.addAll(List.of("-XX:ErrorFile=target/hs_err_%p.log", "-Dgame.data=" + context.getDataDir(),
                    "-Dgame.login=" + login, "org.junit.runner.JUnitCore", CrashingGame.class.getName()));
            Process game = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(new File("target/crashing-game-" + login + ".log")).start();
            // A nonzero exit confirms that the child process really crashed; settle then ages its
            // files so drain treats them as finished.
            assertNotEquals(0, game.waitFor());
            settle(dir());
        }
        // Both crashes left a site record, but only the first has been uploaded so far, by the
        // second game run.
        assertEquals(2, dir().listFiles((folder, name) -> name.endsWith(".site")).length);
        assertEquals(1, uploaded().size());
        // The launcher's start drains the rest, and two .ack files mark both reports as accepted.
        LauncherHost host = new LauncherHost().open(1920, 1080);
        assertTrue(LauncherHost.waitUntil(30_000, () -> dir().listFiles((folder, name) -> name.endsWith(".ack")).length == 2));
        List<JSONObject> reports = uploaded();
        assertEquals(2, reports.size());
        // Sorting by login puts dc.tester-9 before vk4, so index 0 is the second crash.
        reports.sort(java.util.Comparator.comparing(sent -> sent.optString("login")));
        assertEquals("vk4", reports.get(1).getString("login"));
        JSONObject report = reports.get(0);
        assertEquals("dc.tester-9", report.getString("login"));
        assertEquals(11, report.getInt("status"));
        assertEquals(LauncherHost.machineAbi(), report.getString("abi"));
        // The crash happened inside a JVM, so the first frame lies in libjvm.so, and the dump
        // source shows the report came from the site record.
        assertTrue(report.getJSONArray("frames").getString(0).startsWith("libjvm.so+0x"));
        assertEquals("signal_site", report.getJSONObject("dump").getString("source"));
        // The settings dialog shows the id of the last accepted report.
        host.tap("settings");
        assertTrue(LauncherHost.dialogText().contains("Последний принятый отчёт: " + report.getString("id")));
    }

    @Test
    public void anEngineReportIsSent() throws Exception {
        File pending = new File(context.getFilesDir(), "crash_pending");
        pending.mkdirs();
        // Names the engine file with a time 60 s in the past and a pid and tid that match its pid
        // and tid lines; the reader refuses a tid mismatch, as the last test shows.
        long seconds = System.currentTimeMillis() / 1000 - 60;
        Files.writeString(new File(pending, seconds + "_4242_4243.crash").toPath(),
                "logtype=WCLOG_CM_RPT\npid=4242\ntid=4243\nsigno=6\nsi_code=-6\ncharid=77\npc0=libmain.so+0x1234\n");
        settle(pending);
        GameDumps.drain(context);
        JSONObject report = uploaded().get(0);
        // status comes from signo, the first frame from pc0, and character_id from charid.
        assertEquals(6, report.getInt("status"));
        assertEquals("libmain.so+0x1234", report.getJSONArray("frames").getString(0));
        assertEquals(77, report.getJSONObject("dump").getInt("character_id"));
        assertEquals(1, dir().listFiles((folder, name) -> name.endsWith(".ack")).length);
    }

    @Test
    public void anExitRecordWithMoreFramesReplacesTheSitesAndIsQueuedOnce() throws Exception {
        // The site file name carries its time, pid 5151 and a trailing 1. The exit record carries
        // that same name in its process-state summary and a timestamp 10 ms later.
        long at = System.currentTimeMillis() - 60_000;
        String name = at + "_5151_1.site";
        Files.write(new File(dir(), name).toPath(), site(11, 5152, at, "libmain.so", 0x10));
        settle(dir());
        ShadowActivityManager activities = shadowOf(context.getSystemService(ActivityManager.class));
        activities.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setPid(5151).setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTimestamp(at + 10)
                .setProcessStateSummary(name.getBytes(StandardCharsets.US_ASCII))
                .setTraceInputStream(new ByteArrayInputStream(tombstone(5151, 5152, 11, 3))).build());
        // Draining twice checks that the exit record is not queued again: exactly one exit_ report
        // exists afterwards.
        GameDumps.drain(context);
        GameDumps.drain(context);
        List<JSONObject> sent = uploaded();
        // The site's report took its 3 frames from the tombstone and names android_stack as its
        // source, instead of keeping the single site frame.
        JSONObject site = sent.stream().filter(item -> item.optString("reason").equals("native_dump")).findFirst().get();
        assertEquals("android_stack", site.getJSONObject("dump").getString("source"));
        assertEquals(3, site.getJSONArray("frames").length());
        assertEquals(1, sent.stream().filter(item -> item.optString("reason").startsWith("exit_")).count());
    }

    @Test
    public void theJobDrainsAndTheLauncherSchedulesItOnce() throws Exception {
        GameDumpJob job = Robolectric.buildService(GameDumpJob.class).create().get();
        // onStartJob returns true because the work goes on elsewhere. The test waits until the job
        // reports it is finished, and onStopJob also returns true.
        assertTrue(job.onStartJob(null));
        assertTrue(LauncherHost.waitUntil(10_000, () -> shadowOf(job).getIsJobFinished()));
        assertTrue(job.onStopJob(null));
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Called twice, the launcher hook still leaves one pending job, and that job is periodic.
        GameDumps.launcher(activity);
        GameDumps.launcher(activity);
        List<android.app.job.JobInfo> jobs = context.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertTrue(jobs.get(0).isPeriodic());
    }

    @Test
    public void rejectedReportsAreMarkedFailedUploadsStayAndOldOnesAreDropped() throws Exception {
        GameDumps.initialize(context);
        long now = System.currentTimeMillis();
        // The server answers 400 for this bare report, and drain records that code in
        // bad.rejected.
        Files.writeString(new File(dir(), "bad.json").toPath(), new JSONObject().put("id", "bad").put("at", now).toString());
        Files.writeString(new File(dir(), "old.json").toPath(),
                new JSONObject().put("id", "old").put("at", now - GameDumps.WEEK - 60_000).toString());
        GameDumps.drain(context);
        assertEquals("400", Files.readString(new File(dir(), "bad.rejected").toPath()));
        assertFalse(new File(dir(), "old.json").exists());
        String id = java.util.UUID.randomUUID().toString();
        Files.writeString(new File(dir(), id + ".json").toPath(), new JSONObject().put("id", id).put("at", now).toString());
        // With the server stopped the upload fails, and the report stays on disk for a later
        // drain.
        LauncherHost.stopServer();
        GameDumps.drain(context);
        assertTrue(new File(dir(), id + ".json").exists());
    }

    @Test
    public void theNewestLoginWithinASecondIsTakenAndBadRecordsAreRefused() throws Exception {
        long at = System.currentTimeMillis() - 60_000;
        Files.write(new File(dir(), at + "_6161_1.site").toPath(), site(11, 6162, at, "libmain.so", 0x20));
        // Three .who files share pid 6161: one 2 s before the site time, one 500 ms after and one
        // 1000 ms after. The newest one less than a full second after is taken, so "late" is left
        // out.
        Files.writeString(new File(dir(), (at - 2_000) + "_6161_1.who").toPath(), "older");
        Files.writeString(new File(dir(), (at + 500) + "_6161_1.who").toPath(), "newest");
        Files.writeString(new File(dir(), (at + 1_000) + "_6161_1.who").toPath(), "late");
        settle(dir());
        GameDumps.drain(context);
        assertEquals("newest", uploaded().get(0).getString("login"));
        File engine = new File(dir(), "1700000000_10_11.crash");
        // The tid line says 12 but the file name says 11, so read returns null.
        Files.writeString(engine.toPath(), "logtype=WCLOG_CM_RPT\npid=10\ntid=12\nsigno=11\n");
        assertNull(GameDumpFile.read(engine));
        // A signo of 65 is refused too.
        Files.writeString(engine.toPath(), "logtype=WCLOG_CM_RPT\npid=10\ntid=11\nsigno=65\n");
        assertNull(GameDumpFile.read(engine));
        File shortSite = new File(dir(), at + "_7171_1.site");
        // One byte short of a 200-byte site record reads as null.
        Files.write(shortSite.toPath(), java.util.Arrays.copyOf(site(11, 1, at, "libmain.so", 1), 199));
        assertNull(GameDumpFile.read(shortSite));
        GameDumpFile crash = new GameDumpFile();
        crash.pid = 5;
        assertThrows(java.io.IOException.class, () -> NativeCrashFrames.read(
                new ByteArrayInputStream(new byte[] {(byte) 0x82, (byte) 0x81}), crash));
        assertThrows(java.io.IOException.class, () -> NativeCrashFrames.read(
                new ByteArrayInputStream(new byte[4 * 1024 * 1024 + 1]), crash));
        // A well-formed tombstone whose pid 6 differs from the crash's pid 5 yields no frames.
        assertTrue(NativeCrashFrames.read(new ByteArrayInputStream(tombstone(6, 7, 11, 2)), crash).isEmpty());
    }
}
