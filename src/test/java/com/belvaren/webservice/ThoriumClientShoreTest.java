package com.belvaren.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.belvaren.TestHost;
import com.belvaren.cm.service.CMService;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.diagnostics.MMService;
import com.belvaren.map.service.MapDownloadService;
import com.belvaren.map.util.MapConstants;
import com.belvaren.tasks.VersionCheckTask;
import com.belvaren.ui.fragment.DownloadMapFragment;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.AssetCopyTask;
import com.belvaren.util.FormConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.Collect;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import fr.mellaren.thorium.services.impl.MockThoriumService;

import shore.ShoreServer;

/**
 * The app's web service client against the shore stand-in (stubs/shore), reached through the shipped
 * tcpipconfig.properties with its url moved to the free port the stand-in took.
 */
@RunWith(RobolectricTestRunner.class)
public class ThoriumClientShoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private ShoreServer shore;
    private File store;
    private File archives;

    @Before
    public void startShore() throws Exception {
        store = tmp.newFolder("store");
        archives = tmp.newFolder("archives");
        shore = ShoreServer.start(0, store, archives, 372, "3.7.2");
        new File(Collect.FORMS_PATH).mkdirs();
        AssetCopyTask.copyAssetFile(context, "Config", "tcpipconfig.properties");
        FormConfig.setPropertyAndStore(FormConfig.loadTcpipConfig(), "tcpipconfig.properties", "url",
                "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + shore.getPort() + "/");
    }

    @After
    public void stopShore() {
        shore.stop();
    }

    @Test
    public void uploadedFileIsKeptByTheShore() throws Exception {
        File report = tmp.newFile("Report_1.zip");
        Files.write(report.toPath(), "diagnostics".getBytes(StandardCharsets.UTF_8));

        assertTrue(ThoriumClient.uploadFile(context, "599999", null, report, 4));

        File kept = new File(store, "files/599999-4-Report_1.zip");
        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(kept.toPath()));
    }

    @Test
    public void commLogCommandSendsTheBeaconLogToTheShore() throws Exception {
        AppPreferences settings = new AppPreferences(context);
        settings.setThoriumId("599999");
        settings.setUserEmail("skipper@example.org");
        Files.write(new File(context.getFilesDir(), "Comm.log").toPath(), "beacon says hello".getBytes(StandardCharsets.UTF_8));

        // Shore admin command 4, as CMService hands it to the diagnostics service.
        Robolectric.buildIntentService(MMService.class, new Intent("action_mm_send_communication_logs")
                .putExtra("request_id", 4)).create().handleIntent();

        String kept = new String(Files.readAllBytes(new File(store, "admin/599999-4-Comm.log.json").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(kept, kept.contains("beacon says hello"));
    }

    @Test
    public void tcpipCommandSendsTheConfigThroughCMServiceToTheShore() throws Exception {
        new AppPreferences(context).setThoriumId("599999");
        Thread.UncaughtExceptionHandler crash = Thread.getDefaultUncaughtExceptionHandler();
        ServiceController<CMService> cm = TestHost.startCmService(new MockThoriumService(context, 599999));
        // Shore admin commands 3 and 6, as CMService hands them to the diagnostics service.
        IntentServiceController<MMService> mm = Robolectric.buildIntentService(MMService.class,
                new Intent("action_mm_get_tcpip_file").putExtra("request_id", 3)).create();
        shadowOf(Looper.getMainLooper()).idle();
        mm.handleIntent();

        File kept = new File(store, "files/599999-15-tcpipconfig.properties");
        for (int i = 0; i < 40 && !kept.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            Thread.sleep(250);
        }
        assertTrue(new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8).contains("url="));
        TestHost.stopCmService(cm);
        Thread.setDefaultUncaughtExceptionHandler(crash);
    }

    @Test
    public void versionCheckReportsTheShoreVersionAsAnUpdate() throws Exception {
        final int[] update = {-1};
        VersionCheckTask task = new VersionCheckTask(context.getPackageName(), new VersionCheckTask.VersionCallback() {
            @Override
            public void onLatest() {
                update[0] = 0;
            }

            @Override
            public void onUpdateAvailable(int last) {
                update[0] = last;
            }

            @Override
            public void onError() {
                update[0] = -2;
            }
        });
        task.execute();
        assertEquals(372, task.get().intValue());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(372, update[0]);
        // The version the check compares with is the installed one.
        assertEquals(371, com.belvaren.util.DialogUtils.getVersionCode(context));
    }

    /** J38: the download dialog's Download (east, checked first) fetches the east tiles archive. */
    @Test
    public void mapDownloadDialogFetchesTheCheckedTilesFromTheShore() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(archives, "east.zip")))) {
            zip.putNextEntry(new ZipEntry("cmap_cache.mbtiles"));
            zip.write("east tiles".getBytes(StandardCharsets.UTF_8));
        }
        FormConfig.setPropertyAndStore(FormConfig.loadTcpipConfig(), "tcpipconfig.properties", "east",
                "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + shore.getPort() + "/archives/east.zip");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DownloadMapFragment dialog = new DownloadMapFragment();
        DialogUtils.showDialog(host.getSupportFragmentManager(), dialog, DownloadMapFragment.CLASS_NAME);
        shadowOf(Looper.getMainLooper()).idle();

        dialog.getView().findViewById(com.belvaren_marlin.R.id.btn_map_download).performClick();
        // The application's own services were started first; the first download is the tiles.
        Intent tiles;
        do {
            tiles = shadowOf((Application) context).getNextStartedService();
        } while (!MapDownloadService.class.getName().equals(tiles.getComponent().getClassName()));
        assertEquals(MapDownloadService.ACTION_MAP, tiles.getAction());
        // Robolectric's ResultReceiver answers on the sender's thread, not the dialog's handler:
        // the service runs without it and the test reads the file it writes.
        tiles.removeExtra(MapDownloadService.EXTRA_RECEIVER);
        Robolectric.buildService(MapDownloadService.class, tiles).create().startCommand(0, 1);

        File mbtiles = new File(MapConstants.MBTILES_DIR, "cmap_cache.mbtiles");
        TestHost.waitFor(mbtiles::exists);
        assertEquals("east tiles", new String(Files.readAllBytes(mbtiles.toPath()), StandardCharsets.UTF_8));
    }
}
