/*
 * Tests downloads and file picking through MainActivity and UploadDownloadHelper after a login as
 * ana. Downloads are read from Robolectric's ShadowDownloadManager as the requests the app
 * enqueued, then completed with Downloads.finish and checked in the public Download folder. File
 * picking is checked through the URIs the page's file input receives.
 */
package br.com.calvelio.EASY2Go;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import stubs.Browser;
import stubs.Device;
import stubs.Downloads;
import stubs.Portal;

/** Jobs 9 and 10: downloads and uploads through the real MainActivity and UploadDownloadHelper. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Browser.class, Downloads.class})
public class TransferJobsTest {
    static final String FILE = "https://portal.example/Portal/download/relatorio-obras.txt";
    final Application app = RuntimeEnvironment.getApplication();
    // Robolectric's shadow keeps every request enqueued on the download service, so headers and
    // counts can be read back.
    final ShadowDownloadManager downloads = Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
    Device d;

    @Before public void loginAsAna() throws Exception {
        d = new Device().start();
        d.login("ana", "ana123");
    }

    @Test public void downloadIsRequestedWithBearerAndLandsInDownloadsUnderItsTitle() throws Exception {
        // The count is taken first so the assertion holds whatever was enqueued before the test
        // began.
        int before = downloads.getRequestCount();
        d.download(FILE);
        assertEquals("Baixando o arquivo", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, downloads.getRequestCount());
        List<Pair<String, String>> headers = ((ShadowDownloadManager.ShadowRequest) Shadow.extract(downloads.getRequest(before))).getRequestHeaders();
        // The download must carry the same bearer token and WebView user agent as the page.
        assertTrue(headers.contains(Pair.create("Authorization", "Bearer " + AuthorizationHandler.getInstance().getAccessToken(app))));
        assertTrue(headers.contains(Pair.create("User-Agent", Browser.view.getSettings().getUserAgentString())));
        Downloads.finish();
        d.settle();
        assertEquals(List.of("relatorio-obras.txt"), d.downloadsFolder());
        // The landed file must match the portal's source file byte for byte, read relative to the
        // working directory.
        assertEquals(Files.readString(Paths.get("stubs/data/files/relatorio-obras.txt")), Files.readString(
                new File(android.os.Environment.getExternalStoragePublicDirectory("Download"), "relatorio-obras.txt").toPath()));
        assertEquals(1, downloads.getCompletedDownloadsCount());
    }

    @Test public void interceptedGetTakesAFreeNameSpacedTitleLandsAndBlobIsIgnored() throws Exception {
        d.download(FILE);
        d.download("https://portal.example/Portal/download/ata%20de%20reuniao.txt");
        // The app intercepts this GET; its file takes a free name because relatorio-obras.txt is
        // already requested, so the two end as relatorio-obras.txt and relatorio-obras-1.txt,
        // while %20 becomes a space in the title.
        Browser.fetch("https://portal.example/Portal/download?arquivo=relatorio-obras.txt");
        d.settle();
        int requests = downloads.getRequestCount();
        // A blob URL must enqueue nothing.
        d.download("blob:https://portal.example/1234");
        assertEquals(requests, downloads.getRequestCount());
        Downloads.finish();
        d.settle();
        assertEquals(List.of("ata de reuniao.txt", "relatorio-obras-1.txt", "relatorio-obras.txt"), d.downloadsFolder());
    }

    @Test public void othersCompletionsAndFailedDownloadsAreLeftAlone() throws Exception {
        d.download("https://portal.example/Portal/download/inexistente.txt");
        // A completion broadcast for an id the app never enqueued; together with the failing
        // download it must move nothing into Downloads.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 999L));
        Downloads.finish();
        d.settle();
        assertEquals(List.of(), d.downloadsFolder());
        assertEquals(0, downloads.getCompletedDownloadsCount());
    }

    @Test public void fileInputGetsPickedFileOrPhotoAndNullOnCancel() throws Exception {
        File picked = File.createTempFile("nota", ".txt");
        // "pick" hands back the chosen file's path as the only URI.
        d.chooseFile("pick", picked.getPath());
        assertEquals(1, d.received.length);
        assertEquals(picked.getPath(), d.received[0].getPath());
        d.chooseFile("photo", null);
        // A photo arrives as a content URI whose authority is the app's package name.
        assertEquals("content", d.received[0].getScheme());
        assertEquals("br.com.calvelio.EASY2Go", d.received[0].getAuthority());
        d.chooseFile("cancel", null);
        // Cancelling must deliver null, not an empty array.
        assertNull(d.received);
    }
}
