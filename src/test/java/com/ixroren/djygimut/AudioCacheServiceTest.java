/*
 * Drives AudioCacheService end to end under Robolectric against a loopback HTTP server, checking
 * its broadcasts, item states and files on disk. setUp starts the server, begins recording the
 * service's broadcasts and starts the service. Each test then sends commands through
 * onStartCommand or calls the service directly, runs the worker service class the command started
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater), and waits for the
 * matching broadcast. Broadcasts pile up in one list and received returns the newest match, so
 * tests clear the list between steps; otherwise an older broadcast with the same action would
 * satisfy a later wait.
 */
package com.ixroren.djygimut;

import static com.ixroren.djygimut.Host.await;
import static com.ixroren.djygimut.Host.command;
import static com.ixroren.djygimut.Host.record;
import static com.ixroren.djygimut.Host.run;
import static com.ixroren.djygimut.Host.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * These are prefixes joined to a name, as in ACTION + "START", to spell the service's actions
     * and extras; a mismatch would leave every wait unmatched.
     */
    private static final String ACTION = "com.ixroren.djygimut.AudioCache.action.";
    private static final String BROADCAST = "com.ixroren.djygimut.AudioCache.broadcast.";
    private static final String EXTRA = "com.ixroren.djygimut.extra.";

    private HttpServer server;
    /**
     * Counts requests to /song.mp3, so the N-th answer reads "audio N"; seeing "audio 2" proves
     * the file was fetched a second time.
     */
    private final AtomicInteger served = new AtomicInteger();
    private String acceptHeader;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system pick a free port; url reads the real port back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each answer differs, so a download that is fetched again shows.
        server.createContext("/song.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            byte[] body = ("audio " + served.incrementAndGet()).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        // /page answers as HTML, so a download of it can be seen to fail on its content type.
        server.createContext("/page", exchange -> {
            byte[] body = "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        // Recording is set up before the service starts, and the list includes test.AUTOPLAY, the
        // action of the autoplay PendingIntent used below.
        broadcasts = record(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "DELETED",
                BROADCAST + "SAVED", BROADCAST + "LOADED", "test.AUTOPLAY");
        service = start(AudioCacheService.class, command(ACTION + "START"));
    }

    @After
    public void tearDown()
    {
        // Destroys what Host started, then stops the server with no delay, so nothing carries over
        // into the next test.
        Host.destroyAll();
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent received(String action) throws Exception
    {
        // Waits until a broadcast with that action has been recorded, then returns the newest one,
        // since reduce keeps the later of each pair.
        await(() -> broadcasts.stream().anyMatch(intent -> intent.getAction().equals(action)));
        return broadcasts.stream().filter(intent -> intent.getAction().equals(action)).reduce((a, b) -> b).get();
    }

    private void save(AudioCacheService service, String key) throws Exception
    {
        // Queues a save of the current cache under key; running AudioCacheSaver does the write,
        // and the SAVED broadcast must name that key.
        service.onStartCommand(command(ACTION + "SAVE_CACHE", EXTRA + "FILENAME", key), 0, 2);
        run(AudioCacheSaver.class);
        assertEquals(key, received(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Cleared so that a later wait for SAVED or LOADED can match only a new broadcast.
        broadcasts.clear();
    }

    private void load(AudioCacheService service, String key) throws Exception
    {
        // Same pattern as save: queue LOAD_CACHE, run AudioCacheLoader, and expect LOADED to name
        // the key.
        service.onStartCommand(command(ACTION + "LOAD_CACHE", EXTRA + "FILENAME", key), 0, 3);
        run(AudioCacheLoader.class);
        assertEquals(key, received(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        broadcasts.clear();
    }

    private File download(String path) throws Exception
    {
        // The file is only written once FileDownloader runs; the returned path comes from
        // getItemFilePath, the location the service maps the URL to.
        assertTrue(service.downloadItem(url(path)));
        run(FileDownloader.class);
        received(BROADCAST + "DOWNLOADED");
        return new File(service.getItemFilePath(url(path)));
    }

    @Test
    public void bindingHandsTheServiceWhoseItemChangesAreBroadcast() throws Exception
    {
        // Changes made through the bound service must reach the same recorded broadcasts.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        // Setting progress and state together must yield a STATUS_CHANGE whose STATUS is the
        // state's name and whose FILE is the URL.
        bound.setItemProgressState("http://host/a.mp3", 40, CacheItem.ItemState.DOWNLOADING);

        Intent change = received(BROADCAST + "STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/a.mp3", change.getStringExtra(EXTRA + "FILE"));
        assertEquals(40, bound.getItem("http://host/a.mp3").progress);
        assertEquals(new File(bound.getCacheDirectory(), "a.mp3").getPath(), bound.getItemFilePath("http://host/a.mp3"));
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starting the service is enough to have created the audio_cache notification channel.
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndAutoplays() throws Exception
    {
        // With AUTOPLAY set, the service is expected to send this PendingIntent once the download
        // completes.
        PendingIntent autoplay = PendingIntent.getBroadcast(service, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = command(ACTION + "DOWNLOAD", EXTRA + "FROM_URI", url("/song.mp3"));
        intent.putExtra(EXTRA + "AUTOPLAY", true);
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        service.onStartCommand(intent, 0, 2);
        run(FileDownloader.class);

        Intent downloaded = received(BROADCAST + "DOWNLOADED");
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // This is the first request to /song.mp3, so the body is "audio 1".
        assertEquals("audio 1", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("audio/*", acceptHeader);
        assertTrue(service.isCached(url("/song.mp3")));
        assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem(url("/song.mp3")).state);
        // The autoplay action is looked up among the broadcasts the application sent.
        assertTrue(shadowOf(Host.app()).getBroadcastIntents().stream().anyMatch(sent -> "test.AUTOPLAY".equals(sent.getAction())));
    }

    @Test
    public void cachedItemIsAlreadyInCacheUnlessOverwritten() throws Exception
    {
        File file = download("/song.mp3");
        broadcasts.clear();

        // Asking again for a cached URL still returns true, but it only broadcasts
        // ALREADY_IN_CACHE with the existing path.
        assertTrue(service.downloadItem(url("/song.mp3")));
        assertEquals(file.getPath(), received(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // Nothing is downloaded, so the service does not go to the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());

        // With these arguments the file is fetched again, and the server's counter makes the same
        // path now hold "audio 2".
        service.requestDownload(url("/song.mp3"), true, false, null);
        run(FileDownloader.class);
        received(BROADCAST + "DOWNLOADED");
        assertEquals("audio 2", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception
    {
        service.downloadItem(url("/page"));
        run(FileDownloader.class);

        // For this error the FILE extra carries text that includes the rejected content type; the
        // item is left in ERROR and is not cached.
        assertTrue(received(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.ItemState.ERROR, service.getItem(url("/page")).state);
        assertFalse(service.isCached(url("/page")));
    }

    @Test
    public void stoppedDownloadEndsCancelled() throws Exception
    {
        CountDownLatch stopped = new CountDownLatch(1);
        // /slow promises 20000 bytes but sends only half, then stalls on the latch for up to ten
        // seconds, holding the download mid-transfer.
        server.createContext("/slow", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(new byte[10000]);
                out.flush();
                stopped.await(10, TimeUnit.SECONDS);
                out.write(new byte[10000]);
            }
            catch (InterruptedException e)
            { }
        });
        service.downloadItem(url("/slow"));
        FileDownloader downloader = run(FileDownloader.class);
        // DOWNLOADING shows the transfer has begun before the downloader is destroyed.
        received(BROADCAST + "DOWNLOADING");
        downloader.onDestroy();
        // Releasing the latch lets the handler finish rather than stall for the full ten seconds.
        stopped.countDown();

        await(() -> service.getItem(url("/slow")).state == CacheItem.ItemState.CANCELLED);
        // Cancelling must leave neither the final file nor its .part partial file behind.
        assertFalse(new File(service.getItemFilePath(url("/slow"))).exists());
        assertFalse(new File(service.getItemFilePath(url("/slow")) + ".part").exists());
    }

    @Test
    public void downloadForACacheNoLongerCurrentIsRecordedInItsFile() throws Exception
    {
        save(service, "first");
        load(service, "first");
        // The download is only queued here; FileDownloader runs after the switch, so it finishes
        // while "second" is current.
        assertTrue(service.downloadItem(url("/song.mp3")));
        // Another cache becomes current before the download ends.
        save(service, "second");
        load(service, "second");

        run(FileDownloader.class);
        received(BROADCAST + "DOWNLOADED");
        // Cleared so the next wait sees the updater's own DOWNLOADED, not the downloader's.
        broadcasts.clear();
        // Only after AudioCacheUpdater runs does the test expect the "first" file to hold the item
        // as cached and DOWNLOADED.
        run(AudioCacheUpdater.class);
        assertEquals(url("/song.mp3"), received(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));

        // Reads the saved file straight into a fresh map, without going through the service.
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.readFrom(service.getFileStreamPath("first"));
        assertTrue(first.isCached(url("/song.mp3")));
        assertEquals(CacheItem.ItemState.DOWNLOADED, first.getItem(url("/song.mp3")).state);
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception
    {
        File file = download("/song.mp3");
        broadcasts.clear();

        // DELETE removes the file and the item's cached mark, and broadcasts the deleted path.
        service.onStartCommand(command(ACTION + "DELETE", EXTRA + "FROM_URI", url("/song.mp3")), 0, 2);
        assertEquals(file.getPath(), received(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url("/song.mp3")));

        // A directory that holds a file cannot be deleted.
        String key = "http://host/stuck.mp3";
        File stuck = new File(service.getItemFilePath(key));
        // A directory with a child at the item's path makes the delete fail.
        assertTrue(new File(stuck, "inside").mkdirs());
        // Marks the item cached without any download, which is what isCached reports.
        service.setItemFlag(key, true);
        // deleteItem still returns true; the failure arrives only as an ERROR broadcast, and the
        // item stays cached.
        assertTrue(service.deleteItem(key));
        assertEquals("Unable to delete file " + stuck.getPath(),
                received(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached(key));
    }

    @Test
    public void savedCacheLoadsBackAsCurrentInANewService() throws Exception
    {
        service.setItemFlag("http://host/a.mp3", true);
        // a.mp3 is flagged and DOWNLOADED while b.mp3 is only READY, so after the round trip one
        // is cached and the other is merely present.
        service.setItemState("http://host/a.mp3", CacheItem.ItemState.DOWNLOADED);
        service.setItemState("http://host/b.mp3", CacheItem.ItemState.READY);
        save(service, "k");

        // A second service instance uses the same app file storage, so it can load the file the
        // first one saved.
        AudioCacheService other = start(AudioCacheService.class, command(ACTION + "START"));
        load(other, "k");
        assertEquals("k", other.currentCacheKey);
        assertTrue(other.isCached("http://host/a.mp3"));
        assertEquals(CacheItem.ItemState.DOWNLOADED, other.getItem("http://host/a.mp3").state);
        assertTrue(other.hasItem("http://host/b.mp3"));
        assertFalse(other.isCached("http://host/b.mp3"));
    }

    @Test
    public void saveOnlyIfChangedLoadAfterSaveAndLoadOfAMissingFile() throws Exception
    {
        // A plain save writes the file; an ONLY_IF_CHANGED save right after it must start nothing,
        // because no item has changed since.
        service.onStartCommand(command(ACTION + "SAVE_CACHE", EXTRA + "FILENAME", "unchanged"), 0, 2);
        Intent onlyIfChanged = command(ACTION + "SAVE_CACHE", EXTRA + "FILENAME", "unchanged");
        onlyIfChanged.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        run(AudioCacheSaver.class);
        received(BROADCAST + "SAVED");
        service.onStartCommand(onlyIfChanged, 0, 3);
        // getNextStartedService takes the queued start, and the earlier saver start was already
        // run, so null means no new saver.
        assertNull(shadowOf(Host.app()).getNextStartedService());
        // A change in the millisecond of the save counts as saved.
        Thread.sleep(2);
        service.setItemState("http://host/a.mp3", CacheItem.ItemState.READY);
        // This change is newer than the save, so the same ONLY_IF_CHANGED request now starts the
        // saver.
        service.onStartCommand(onlyIfChanged, 0, 4);
        // A load asked for during that save starts once the save ends.
        service.onStartCommand(command(ACTION + "LOAD_CACHE", EXTRA + "FILENAME", "unchanged"), 0, 5);
        broadcasts.clear();
        // Exactly one start is queued, the saver; the held load starts only after SAVED, which is
        // why AudioCacheLoader can be run next.
        Intent saver = shadowOf(Host.app()).getNextStartedService();
        assertNull(shadowOf(Host.app()).getNextStartedService());
        start(AudioCacheSaver.class, saver);
        received(BROADCAST + "SAVED");
        run(AudioCacheLoader.class);
        assertEquals("unchanged", received(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));

        // Loading a file that does not exist broadcasts ERROR and leaves the current key as it
        // was.
        service.onStartCommand(command(ACTION + "LOAD_CACHE", EXTRA + "FILENAME", "missing"), 0, 6);
        run(AudioCacheLoader.class);
        received(BROADCAST + "ERROR");
        assertEquals("unchanged", service.currentCacheKey);
    }

    @Test
    public void mergeAndDeleteFoldsTheFileIntoTheCurrentCache() throws Exception
    {
        // A separate map written to the file "old" holds one flagged item, while the service's
        // current cache holds a different one.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFlag("http://host/old.mp3", true);
        File oldFile = service.getFileStreamPath("old");
        old.writeTo(oldFile);
        service.setItemState("http://host/new.mp3", CacheItem.ItemState.READY);

        // The loader is started directly with MERGE_AND_DELETE rather than through LOAD_CACHE.
        Intent merge = new Intent(service, AudioCacheLoader.class);
        merge.putExtra(EXTRA + "FILENAME", "old");
        merge.putExtra(EXTRA + "MERGE_AND_DELETE", true);
        start(AudioCacheLoader.class, merge);

        assertEquals("old", received(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // Both items end up in the current cache: the merged one is cached, and the existing one
        // is kept.
        assertTrue(service.isCached("http://host/old.mp3"));
        assertTrue(service.hasItem("http://host/new.mp3"));
        // The file is deleted after LOADED, so the test waits for that; the static getCache lookup
        // no longer finds "old" either.
        await(() -> !oldFile.exists());
        assertNull(AudioCacheService.getCache("old"));
    }

    @Test
    public void capacityEvictsTheOldestItemAndDeletesItsFile() throws Exception
    {
        String oldest = "http://host/oldest.mp3";
        File file = new File(service.getItemFilePath(oldest));
        // The cache directory may not exist yet, so its parents are made before the empty file is
        // created.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.setItemFlag(oldest, true);
        // With N = defaultCacheSize(), the oldest item plus N new items makes N + 1, one over, so
        // exactly one item is evicted, the first one added.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); ++i)
            service.setItemState("http://host/" + i + ".mp3", CacheItem.ItemState.READY);

        // Eviction deletes the file and broadcasts DELETED with the evicted URL, while the first
        // new item, 0.mp3, survives.
        assertEquals(oldest, received(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.hasItem(oldest));
        assertTrue(service.hasItem("http://host/0.mp3"));
    }
}
