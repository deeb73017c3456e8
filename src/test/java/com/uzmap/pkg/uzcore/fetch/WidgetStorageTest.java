package com.uzmap.pkg.uzcore.fetch;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.uzmap.pkg.uzcore.AppVersion;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.x852516144.xtt.TestApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The widget storage as the engine calls it, after the app's start. */
@RunWith(RobolectricTestRunner.class)
public class WidgetStorageTest {

    private Application app;

    /** Records what an extraction or install reports; holds onTotalSize until released. */
    private static class Recorder extends ProgressCallback {
        /**
         * Each percentage passed to onProgress, in order.
         */
        final List<Double> progress = new ArrayList<>();
        /**
         * Released by onResult, so awaiting it waits for the end of a run.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * At count 0, onTotalSize returns at once. A test that sets a latch of 1 keeps the
         * extraction waiting inside onTotalSize, for up to 10 seconds, until it counts down.
         */
        CountDownLatch hold = new CountDownLatch(0);
        long totalSize;
        String result;

        @Override
        public void onProgress(double current) {
            progress.add(current);
        }

        @Override
        public void onTotalSize(long totalSize) {
            this.totalSize = totalSize;
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The override cannot throw a checked exception, so an interrupt is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onResult(boolean success, String msg) {
            // Either "true success" or "false " followed by the message; stays null if the run
            // never reports.
            result = success + " " + msg;
            done.countDown();
        }

        double last() {
            // The last reported percentage; this throws when none was reported.
            return progress.get(progress.size() - 1);
        }
    }

    @Before
    public void startApp() throws Exception {
        TestApp.start();
        app = RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this file holds the stored version name.
        return IncPackage.getContext().getSharedPreferences("inc_package", 0);
    }

    private static File widget(String name) {
        return new File(IncPackage.getWidgetDir(), name);
    }

    private static String read(File file) throws Exception {
        // Decodes with the platform default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void assetsAreReadAndCopied() throws Exception {
        // The bundled module list names the date picker module class.
        assertTrue(AssetUtil.readModuleJson(app).contains("\"com.dorrobex.uidatepickers.DatePickerSMoudle\""));
        // A missing asset reads as empty text and zero bytes rather than throwing.
        assertEquals("", AssetUtil.readAssetText(app, "widget/missing.html"));
        assertEquals(0, AssetUtil.readAssetBytes(app, "widget/missing.html").length);
        File copy = new File(app.getCacheDir(), "copy.html");
        assertTrue(AssetUtil.copyAssetToFile(app, "widget/index.html", copy));
        assertEquals(AssetUtil.readAssetText(app, "widget/index.html"), read(copy));
        assertTrue(read(copy).contains("<html>"));
        File none = new File(app.getCacheDir(), "none.html");
        assertFalse(AssetUtil.copyAssetToFile(app, "widget/missing.html", none));
        // A failed copy leaves no file behind.
        assertFalse(none.exists());
    }

    @Test
    public void cachedFileUrlCopiesOnceAndSaysNullForMissingAssets() throws Exception {
        String url = AssetUtil.toCachedFileUrl(app, "widget://index.html");
        assertEquals("file://" + app.getExternalCacheDir() + "/widget/index.html", url);
        File cached = new File(Uri.parse(url).getPath());
        assertEquals(AssetUtil.readAssetText(app, "widget/index.html"), read(cached));
        // The cached copy is overwritten and the same path is asked for without the scheme. The
        // same URL and the edited text come back, so it is copied only once.
        Files.write(cached.toPath(), "kept".getBytes());
        assertEquals(url, AssetUtil.toCachedFileUrl(app, "widget/index.html"));
        assertEquals("kept", read(cached));

        assertNull(AssetUtil.toCachedFileUrl(app, "widget://missing.html"));
        // Asking twice still gives null, so a missing asset is never reported as cached.
        assertNull(AssetUtil.toCachedFileUrl(app, "widget://missing.html"));
        assertNull(AssetUtil.toCachedFileUrl(app, null));
        // null gives null, and an empty path comes back unchanged.
        assertEquals("", AssetUtil.toCachedFileUrl(app, ""));
    }

    @Test
    public void firstStartExtractsTheWidgetOnceAndAgainAfterAnUpgrade() throws Exception {
        // Cleared preferences and a deleted index.html make the next check behave as a first
        // start.
        prefs().edit().clear().commit();
        widget("index.html").delete();
        Recorder first = new Recorder();
        first.hold = new CountDownLatch(1);
        // false means an extraction was started. It is still running because the Recorder holds it
        // in onTotalSize.
        assertFalse(IncPackage.checkAndUpdate(first));
        assertTrue(IncPackage.isInstalling());
        first.hold.countDown();
        assertTrue(first.done.await(10, TimeUnit.SECONDS));
        // onResult can arrive before the installing flag clears, so this polls until it does.
        while (IncPackage.isInstalling()) {
            Thread.sleep(5);
        }
        assertTrue(first.totalSize > 0);
        assertEquals(100.0, first.last(), 0);
        assertEquals("true success", first.result);
        assertTrue(widget("index.html").isFile());
        assertEquals(0, IncPackage.getSubVersion());
        // After a full extraction the sub version is 0 and needsUpdate reports true.
        assertTrue(IncPackage.needsUpdate());

        widget("index.html").delete();
        Recorder unchanged = new Recorder();
        // With the stored version unchanged, the check returns true and extracts nothing:
        // index.html stays deleted and no result arrives.
        assertTrue(IncPackage.checkAndUpdate(unchanged));
        assertFalse(IncPackage.isInstalling());
        assertNull(unchanged.result);
        assertFalse(widget("index.html").exists());

        prefs().edit().putString("version_name", "0.9.0").commit();
        // A stored version name that differs reads as sub version -1 and makes the next check
        // extract again.
        assertEquals(-1, IncPackage.getSubVersion());
        Recorder upgrade = new Recorder();
        assertFalse(IncPackage.checkAndUpdate(upgrade));
        assertTrue(upgrade.done.await(10, TimeUnit.SECONDS));
        assertTrue(widget("index.html").isFile());
        while (IncPackage.isInstalling()) {
            Thread.sleep(5);
        }

        ApplicationInfo info = IncPackage.getContext().getApplicationInfo();
        String apk = info.sourceDir;
        File notZip = new File(app.getCacheDir(), "app.apk");
        Files.write(notZip.toPath(), "no zip".getBytes());
        // A non-zip file as the app's source makes extraction fail. The real path is put back
        // before asserting so later calls read the real package.
        info.sourceDir = notZip.getPath();
        prefs().edit().putString("version_name", "0.9.0").commit();
        Recorder unreadable = new Recorder();
        assertFalse(IncPackage.checkAndUpdate(unreadable));
        assertTrue(unreadable.done.await(10, TimeUnit.SECONDS));
        info.sourceDir = apk;
        assertTrue(unreadable.result.startsWith("false "));
        assertEquals(-1, IncPackage.getSubVersion());
    }

    @Test
    public void incrementalPackageIsUnpackedOverTheWidget() throws Exception {
        // Two entries of 2 and 3 bytes, so the reported total size is 5.
        File zip = new File(app.getCacheDir(), "inc.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("v3".getBytes());
            out.putNextEntry(new ZipEntry("sub/new.txt"));
            out.write("new".getBytes());
        }
        Recorder recorder = new Recorder();
        // The sub version passed in is stored on success.
        assertTrue(IncPackage.installFromPath(3, zip.getPath(), recorder));
        assertEquals("v3", read(widget("index.html")));
        assertEquals("new", read(widget("sub/new.txt")));
        assertEquals(5, recorder.totalSize);
        assertEquals(100.0, recorder.last(), 0);
        assertEquals("true success", recorder.result);
        assertEquals(3, IncPackage.getSubVersion());

        File broken = new File(app.getCacheDir(), "broken.zip");
        Files.write(broken.toPath(), "no zip".getBytes());
        Recorder failed = new Recorder();
        // A broken zip reports false with a real message and leaves the sub version at 3.
        assertFalse(IncPackage.installFromPath(4, broken.getPath(), failed));
        assertTrue(failed.result.startsWith("false "));
        assertNotEquals("false null", failed.result);
        assertEquals(3, IncPackage.getSubVersion());

        // With a different stored version name, the install is refused: no callback and no files
        // written. The real name is put back afterwards.
        prefs().edit().putString("version_name", "0.9.0").commit();
        widget("sub/new.txt").delete();
        Recorder refused = new Recorder();
        assertFalse(IncPackage.installFromPath(5, zip.getPath(), refused));
        assertFalse(widget("sub/new.txt").exists());
        assertNull(refused.result);
        prefs().edit().putString("version_name", AppVersion.instance().getVersionName()).commit();
    }

    private JSONObject save(String source, File folder) throws Exception {
        List<JSONObject> results = new ArrayList<>();
        // Runs one download on its own thread, waits up to 10 seconds, and expects exactly one
        // result.
        DownloadThread thread = new DownloadThread(source, folder.getPath(), new UZModuleContext("{}", app, results::add));
        thread.start();
        thread.join(10000);
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void mediaIsDownloadedOrCopiedIntoTheStorageFolder() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        // Port 0 picks a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/photo", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        File folder = new File(app.getCacheDir(), "media");
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            // A path with no extension is saved as photo.png, matching the image/png content type.
            // A media scan broadcast for the saved file follows.
            assertTrue(save(base + "/photo", folder).getBoolean("status"));
            File saved = new File(folder, "photo.png");
            assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
            List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
            Intent scan = broadcasts.get(broadcasts.size() - 1);
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
            assertEquals(Uri.fromFile(saved), scan.getData());
            // A path that has an extension keeps it, even though the server still says image/png.
            assertTrue(save(base + "/photo.jpg", folder).getBoolean("status"));
            broadcasts = shadowOf(app).getBroadcastIntents();
            assertEquals(Uri.fromFile(new File(folder, "photo.jpg")), broadcasts.get(broadcasts.size() - 1).getData());

            // /gone matches no handler, so the server answers 404 and the result has status false
            // and a message.
            JSONObject notFound = save(base + "/gone", folder);
            assertFalse(notFound.getBoolean("status"));
            assertFalse(notFound.getString("msg").isEmpty());
        } finally {
            // Stopped in finally, so a failing assertion does not leave the port bound.
            server.stop(0);
        }

        File local = new File(app.getCacheDir(), "local.jpg");
        Files.write(local.toPath(), png);
        // A local file path is copied into the folder under its own name.
        assertTrue(save(local.getPath(), folder).getBoolean("status"));
        assertArrayEquals(png, Files.readAllBytes(new File(folder, "local.jpg").toPath()));
        // A missing local file gives exactly this result.
        assertEquals("{\"status\":false,\"msg\":\"file not found\"}", save(local.getPath() + ".gone", folder).toString());
    }
}
