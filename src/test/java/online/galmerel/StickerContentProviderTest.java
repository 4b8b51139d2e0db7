/*
 * Robolectric tests of the sticker content provider, run against a local HTTP server that serves
 * stubs/data. Before each test a fresh server starts on a free port, the provider's static
 * serverUrl is pointed at it, its fetch and cache switches are cleared and the provider is
 * registered. The test then waits until both switches are back on. Helpers build content URIs
 * under the authority and query or open them through the ContentResolver. The tests check cursors,
 * file bytes, preferences the provider writes, and the calls it refuses.
 */
package online.galmerel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import site.StickerSite;
import storage.StickerPrefs;

@RunWith(RobolectricTestRunner.class)
public class StickerContentProviderTest {
    private static final String AUTHORITY = "online.galmerel.stickercontentprovider";
    private HttpServer site;
    private Context context;
    private ContentResolver resolver;

    @Before
    public void startSiteAndProvider() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress, so runs
        // never clash on a fixed port.
        site = StickerSite.start(Paths.get("stubs/data"), 0);
        StickerContentProvider.serverUrl = "http://localhost:" + site.getAddress().getPort();
        // The switches are static, so they are cleared first; awaitSwitches(true) then passes only
        // once this registration has set them again, not on values left by an earlier test.
        StickerContentProvider.fetchEnabled = false;
        StickerContentProvider.cacheEnabled = false;
        Robolectric.setupContentProvider(StickerContentProvider.class, AUTHORITY);
        awaitSwitches(true);
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    @After
    public void stopSite() {
        site.stop(0);
    }

    /**
     * Polls both static switches every 10 ms for up to 500 tries, about five seconds, then asserts
     * they equal on. A timeout fails the test instead of hanging it.
     */
    private static void awaitSwitches(boolean on) throws InterruptedException {
        for (int wait = 0; wait < 500 && (StickerContentProvider.fetchEnabled != on || StickerContentProvider.cacheEnabled != on); wait++) {
            Thread.sleep(10);
        }
        assertTrue(StickerContentProvider.fetchEnabled == on && StickerContentProvider.cacheEnabled == on);
    }

    private static Uri uri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + path);
    }

    private Cursor query(String path, String selection) {
        return resolver.query(uri(path), null, selection, null, null);
    }

    private byte[] open(String path) throws Exception {
        // Reads the whole file through the descriptor the provider returns; the try block closes
        // the ParcelFileDescriptor afterwards.
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(uri(path), "r")) {
            return new FileInputStream(file.getFileDescriptor()).readAllBytes();
        }
    }

    @Test
    public void startReadsTheSiteSwitchesWithoutWaitingForThemAndGoesOnWithoutNetwork() throws Exception {
        // The handler blocks on this latch, for at most five seconds, so the server cannot answer
        // until the test releases it after registration.
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slowSite = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slowSite.createContext("/c/a2", exchange -> {
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Answers /c/a2 with the two-byte body 00, after which the test expects both switches
            // to turn off.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("00".getBytes());
            exchange.close();
        });
        slowSite.start();
        StickerContentProvider.serverUrl = "http://localhost:" + slowSite.getAddress().getPort();
        Robolectric.setupContentProvider(StickerContentProvider.class, AUTHORITY);
        // Still on right after registration, which shows setupContentProvider returned without
        // waiting for the blocked request.
        assertTrue(StickerContentProvider.fetchEnabled && StickerContentProvider.cacheEnabled);
        answer.countDown();
        awaitSwitches(false);

        // With nothing listening at serverUrl, registering again must still succeed, and fetch is
        // expected to stay off.
        slowSite.stop(0);
        Robolectric.setupContentProvider(StickerContentProvider.class, AUTHORITY);
        assertFalse(StickerContentProvider.fetchEnabled);
    }

    @Test
    public void metadataDownloadsAndRecordsThePack() {
        Cursor cursor = query("metadata/ws-pack-cats", null);
        assertEquals(1, cursor.getCount());
        // Thirteen columns are expected; columns 0, 1, 3, 7 and 12 are checked against the cats
        // pack in stubs/data.
        assertEquals(13, cursor.getColumnCount());
        cursor.moveToFirst();
        assertEquals("ws-pack-cats", cursor.getString(0));
        assertEquals("Cats", cursor.getString(1));
        assertEquals("tray.png", cursor.getString(3));
        assertEquals("https://example.org/pack/cats", cursor.getString(7));
        assertEquals(1, cursor.getInt(12));
        // The pack is recorded under installedPack by its name without the ws-pack- prefix, and
        // lastPackQuery holds a positive value.
        assertEquals(Collections.singleton("cats"), StickerPrefs.getStringSet(context, "installedPack"));
        assertTrue(StickerPrefs.getLong(context, "lastPackQuery") > 0);
    }

    @Test
    public void aPackTheSiteLacksGivesAnEmptyCursorAndIsNotKept() {
        assertEquals(0, query("metadata/ws-pack-none", null).getCount());
        // packUrl("none") is the preference key a kept pack would use, so null shows that the
        // failed download stored nothing.
        assertNull(StickerPrefs.getString(context, StickerContentProvider.packUrl("none")));
    }

    @Test
    public void metadataComesFromTheCacheUnlessASelectionForcesADownload() {
        query("metadata/ws-pack-cats", null);
        // Once the site is stopped, downloads fail. A query with no selection is still answered
        // from the cache, while a non-null selection forces a download and gives no rows.
        site.stop(0);
        assertEquals(1, query("metadata/ws-pack-cats", null).getCount());
        assertEquals(0, query("metadata/ws-pack-cats", "cats").getCount());
    }

    @Test
    public void stickerListGivesFilesAndEmojisWithOrWithoutSelection() {
        // With two packs recorded, the sticker list must still be the dogs pack's, whether
        // selection is null or names the pack.
        query("metadata/ws-pack-dogs", null);
        query("metadata/ws-pack-cats", null);
        for (String selection : new String[]{null, "ws-pack-dogs"}) {
            Cursor cursor = query("stickers/ws-pack-dogs", selection);
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("1.webp", cursor.getString(0));
            // A sticker's emojis come back in one column, joined by commas.
            assertEquals("😀,👍", cursor.getString(1));
        }
    }

    @Test
    public void stickerFileIsDownloadedOnceUnlessNocache() throws Exception {
        // The expected bytes are read straight from the files the site serves.
        byte[] served = Files.readAllBytes(Paths.get("stubs/data/stickers_asset/ws-pack-cats/2.webp"));
        byte[] forced = Files.readAllBytes(Paths.get("stubs/data/stickers_asset/ws-pack-cats/1.webp"));
        assertArrayEquals(served, open("stickers_asset/ws-pack-cats/2.webp"));
        // A .nocache suffix forces a fresh fetch and returns the bytes of the name without the
        // suffix.
        assertArrayEquals(forced, open("stickers_asset/ws-pack-cats/1.webp.nocache"));
        site.stop(0);
        // After the site stops, both files are served from the local copies, even 1.webp, which
        // was fetched only through .nocache. A .nocache request then fails with
        // FileNotFoundException because it cannot fetch.
        assertArrayEquals(served, open("stickers_asset/ws-pack-cats/2.webp"));
        assertArrayEquals(forced, open("stickers_asset/ws-pack-cats/1.webp"));
        assertThrows(FileNotFoundException.class, () -> open("stickers_asset/ws-pack-cats/2.webp.nocache"));
    }

    @Test
    public void aPathThatLeavesTheFilesDirIsRefused() {
        // Dot segments that climb out of the provider's files folder must raise
        // IllegalArgumentException with the message Not Allow.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> open("stickers_asset/../../../../secret.webp"));
        assertEquals("Not Allow", refused.getMessage());
    }

    @Test
    public void mimeTypes() {
        // Lists get the directory MIME type, a single pack gets the item type, and an asset gets
        // its file's own image type.
        assertEquals("vnd.android.cursor.dir/vnd.online.galmerel.stickercontentprovider.metadata", resolver.getType(uri("metadata")));
        assertEquals("vnd.android.cursor.item/vnd.online.galmerel.stickercontentprovider.metadata", resolver.getType(uri("metadata/ws-pack-cats")));
        assertEquals("vnd.android.cursor.dir/vnd.online.galmerel.stickercontentprovider.stickers", resolver.getType(uri("stickers/ws-pack-cats")));
        assertEquals("image/png", resolver.getType(uri("stickers_asset/ws-pack-cats/tray.png")));
    }

    @Test
    public void changesAndUnknownUrisAreRefused() {
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri("metadata"), null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri("metadata"), null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri("metadata"), null, null));
        // A bare metadata URI with no pack id is not a supported query.
        assertThrows(IllegalArgumentException.class, () -> query("metadata", null));
    }
}
