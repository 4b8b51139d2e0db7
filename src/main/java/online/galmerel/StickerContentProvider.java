/*
 * Serves sticker pack metadata, sticker lists and sticker image files to other apps through
 * Android's content provider interface. query picks a cursor builder by the URI code registered in
 * onCreate, and every builder calls loadPacks. loadPacks fills the shared packs field from an
 * in-memory map, then from JSON stored in StickerPrefs under the pack URL, then from a network
 * download, unless forced to download. openFile maps a content URI path onto a server URL and onto
 * a file under the external files directory, downloads the file when it is missing, and remembers
 * PNG files in fileUriCache. onCreate also starts a background request that sets the two static
 * flags from the first two characters of the response.
 */
package online.galmerel;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import storage.StickerPrefs;

import request.HttpClient;

public class StickerContentProvider extends ContentProvider {

    /**
     * Base for pack JSON URLs and for image downloads, where openFile appends the content URI's
     * path after a slash.
     */
    public static String serverUrl = "https://whatsticker.online";

    /**
     * Defaults to true and is overwritten by the background request in onCreate when that request
     * succeeds.
     */
    public static boolean fetchEnabled = true;
    public static boolean cacheEnabled = true;

    public static Uri metadataUri = new Uri.Builder().scheme("content").authority("online.galmerel.stickercontentprovider").appendPath("metadata").build();
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Parsed pack lists keyed by the name passed to loadPacks, kept for the provider's lifetime; a
     * forced load skips the lookup but still overwrites the entry.
     */
    HashMap<String, List<StickerPack>> hashCache = new HashMap<>();
    /**
     * Keyed by content URI string, with PNG files only; a concurrent map because openFile is not
     * synchronized.
     */
    Map<String, File> fileUriCache = new ConcurrentHashMap<>();
    /**
     * Result of the most recent loadPackList call, shared by all callers, and the same list object
     * that is stored in hashCache.
     */
    private List<StickerPack> packs;

    /**
     * Strips "ws-pack-" from the last segment to get the load name, e.g. metadata/ws-pack-cats
     * loads "cats"; replace removes every occurrence, not just a leading one.
     */
    private Cursor queryPackMetadata(Uri uri) {
        String name = uri.getLastPathSegment().replace("ws-pack-","");
        return queryPackByName(uri, name);
    }

    private Cursor queryPackByName(Uri uri, String name) {
        return queryPackCursor(uri, name, false);
    }

    /**
     * With force true the JSON is downloaded again even when cached; query uses this when a
     * selection is given.
     */
    private Cursor queryPackCursor(Uri uri, String selection, boolean force) {
        return buildPackCursor(uri, loadPacks(selection, force));
    }

    /**
     * For example "cats" gives serverUrl + "/cache/pack/cats", and loadPackList also uses this
     * string as the StickerPrefs key for the JSON.
     */
    public static String packUrl(String packName) {
        return serverUrl + "/cache/pack/" + packName;
    }

    /**
     * One row per pack, with booleans written as 1 or 0; an empty list, as left by a failed load,
     * gives the columns with no rows.
     */
    private Cursor buildPackCursor(Uri uri, List<StickerPack> packs) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link",
            "ios_app_download_link", "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers", "animated_sticker_pack"});
        for (StickerPack stickerPack: packs) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            builder.add(stickerPack.identifier);
            builder.add(stickerPack.name);
            builder.add(stickerPack.publisher);
            builder.add(stickerPack.trayIcon);
            builder.add(stickerPack.playStoreLink);
            builder.add(stickerPack.iosAppLink);
            builder.add(stickerPack.publisherEmail);
            builder.add(stickerPack.publisherWebsite);
            builder.add(stickerPack.privacyPolicyWebsite);
            builder.add(stickerPack.licenseAgreementWebsite);
            builder.add(stickerPack.imageDataVersion);
            builder.add(stickerPack.willNotCacheStickers ? 1 : 0);
            builder.add(stickerPack.animated ? 1 : 0);
        }
        // Throws if the provider has no context yet; the notification URI lets observers of the
        // requested URI be told of changes.
        cursor.setNotificationUri(Objects.requireNonNull(getContext()).getContentResolver(), uri);
        return cursor;
    }

    /**
     * The prefix is stripped only to choose what to load; rows are kept only from packs whose
     * identifier equals the full segment, so stickers/ws-pack-cats loads "cats" and keeps only
     * pack "ws-pack-cats".
     */
    private Cursor queryStickers(Uri uri) {
        String identifier = uri.getLastPathSegment();

        MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
        for (StickerPack pack : loadPacks(identifier.replace("ws-pack-",""), false)) {
            if (identifier.equals(pack.identifier)) {
                for (Sticker sticker : pack.getStickers()) {
                    // Emojis are joined into one comma-separated string per sticker.
                    cursor.addRow(new Object[]{sticker.fileName, TextUtils.join(",", sticker.emojis)});
                }
            }
        }
        cursor.setNotificationUri(Objects.requireNonNull(getContext()).getContentResolver(), uri);
        return cursor;
    }

    /**
     * Builds the same rows as queryStickers; the selection argument does not change the result.
     */
    private Cursor queryStickersWithSelection(Uri uri, String selection) {
        String identifier = uri.getLastPathSegment();

        MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
        for (StickerPack pack : loadPacks(identifier.replace("ws-pack-",""), false)) {
            if (identifier.equals(pack.identifier)) {
                for (Sticker sticker : pack.getStickers()) {
                    cursor.addRow(new Object[]{sticker.fileName, TextUtils.join(",", sticker.emojis)});
                }
            }
        }
        cursor.setNotificationUri(Objects.requireNonNull(getContext()).getContentResolver(), uri);
        return cursor;
    }

    /**
     * Adds the pack to a set that accumulates only while calls come less than 120 seconds apart.
     * Integer division means a gap of 119999 ms gives 119 and keeps the set, while 120000 ms gives
     * 120 and starts a new set holding only this pack. The timestamp is rewritten on every call,
     * so a chain of closely spaced calls keeps growing one set.
     */
    private void recordInstalledPack(Context context, String pack) {
        Set<String> installedSet;
        long prevUpdate = StickerPrefs.getLong(context, "lastPackQuery");
        long nowUpdate = System.currentTimeMillis();
        // Keep the installed set only if the last query was less than two minutes ago
        if ((nowUpdate - prevUpdate) / 1000 < 120) {
            installedSet = StickerPrefs.getStringSet(context, "installedPack");
        } else {
            installedSet = new HashSet<>();
        }
        installedSet.add(pack);
        StickerPrefs.putStringSet(context, "installedPack", installedSet);
        StickerPrefs.putLong(context, "lastPackQuery", System.currentTimeMillis());
    }

    /**
     * Synchronized, so the caches and packs are changed by one thread at a time. On IOException or
     * IllegalStateException nothing is cached, packs becomes empty and the pack is not recorded.
     */
    private synchronized void loadPackList(Context context, String name, boolean force) {
        try {
            if (hashCache.containsKey(name) && !force) {
                Log.i("GalmeRel", "Load from hash cache: " + name);
                packs = hashCache.get(name);
            }  else {
                String url = packUrl(name);
                String json = StickerPrefs.getString(context, url);
                // A forced load downloads even when JSON is stored, and it overwrites the stored
                // copy.
                if (json == null || force) {
                    json = HttpClient.get(url).send().body().text();
                    StickerPrefs.putString(context, url, json);
                    if (force) Log.i("GalmeRel", "Force Download");
                    Log.i("GalmeRel", "Download from: " + url);
                } else {
                    Log.i("GalmeRel", "Use cache for: " + url);
                }
                // The JSON text is encoded as UTF-8 bytes for StickerParser.
                packs = StickerParser.parse(new ByteArrayInputStream(json.getBytes(Charset.forName("UTF-8"))));
                hashCache.put(name, packs);
            }
            // Runs for cache hits and for downloads alike.
            recordInstalledPack(context, name);
        } catch (IOException | IllegalStateException e) {
            Log.e("GalmeRel", "error: "+e);
            packs = new ArrayList<>();
        }

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Synchronized so that packs is read before another thread's load can replace it between the
     * two steps.
     */
    public synchronized List<StickerPack> loadPacks(String name, boolean force) {
        Context context = Objects.requireNonNull(getContext());
        loadPackList(context, name, force);
        return packs;
    }

    /**
     * Codes 1 to 3 are the ones registered in onCreate; any other URI, such as a sticker image
     * path, returns image/png.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1: return "vnd.android.cursor.dir/vnd.online.galmerel.stickercontentprovider.metadata";
            case 2: return "vnd.android.cursor.item/vnd.online.galmerel.stickercontentprovider.metadata";
            case 3: return "vnd.android.cursor.dir/vnd.online.galmerel.stickercontentprovider.stickers";
            case 4: return "image/webp";
            default: return "image/png";
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Runs on the main thread; permitAll stops StrictMode from flagging later network or disk work
     * on that thread.
     */
    @Override
    public boolean onCreate() {
        StrictMode.ThreadPolicy policy =
                new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        new Thread(() -> {
            try {
                String value = HttpClient.get(serverUrl + "/c/a2").send().body().text();
                // Character 0 equal to '1' enables fetching and any other value disables it; a
                // shorter response throws into the catch below, leaving the flags as they were.
                if (value.charAt(0) == '1') {
                    fetchEnabled = true;
                } else {
                    fetchEnabled = false;
                }
                // Only '0' at character 1 disables caching. A one-character response has already
                // set fetchEnabled before this throws.
                if (value.charAt(1) == '0') {
                    cacheEnabled = false;
                } else {
                    cacheEnabled = true;
                }
            } catch (Exception e) {
                Log.i("GalmeRel", "no network?");
            }
        }).start();
        String authority = "online.galmerel.stickercontentprovider";
        Context context = Objects.requireNonNull(this.getContext());
        // Throws if the hard-coded authority does not begin with the app's package name, e.g.
        // package "online.galmerel" passes.
        if (!authority.startsWith(context.getPackageName())) {
            throw new IllegalStateException("your authority (" + authority + ") for the content provider should start with your package name: " + getContext().getPackageName());
        } else {
            // Code 1 is the pack listing, 2 is one pack's metadata and 3 is one pack's stickers;
            // query rejects code 1 when there is no selection.
            uriMatcher.addURI(authority, "metadata", 1);
            uriMatcher.addURI(authority, "metadata/*", 2);
            uriMatcher.addURI(authority, "stickers/*", 3);
            return true;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String imagePath = uri.toString();
        Log.i("GalmeRel Query", "OpenFile URI: " + imagePath);
        boolean force = false;
        if (imagePath.endsWith(".nocache")) {
            // replace removes every ".nocache" in the string, not only the suffix.
            imagePath = imagePath.replace(".nocache", "");
            force = true;
        }
        String extension = imagePath.substring(imagePath.lastIndexOf(".")+1);
        Log.i("GalmeRel", "Ext: " + extension);
        // Only reached when not forced; a hit reopens the stored file without touching the
        // network.
        if (fileUriCache.containsKey(imagePath) && !force) {
            Log.i("GalmeRel", "Use cache Image Uri: " + imagePath);
            return ParcelFileDescriptor.open(fileUriCache.get(imagePath), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        else {
            try {
                File rootDir = getContext().getExternalFilesDir(null);
                String szDownloadUrl = imagePath.replace("content://online.galmerel.stickercontentprovider/", "");
                // The URI path already lacks scheme and authority, so the replace that follows
                // leaves it unchanged; File(rootDir, "/a/b/x.png") still resolves under rootDir.
                imagePath = uri.getPath().replace(".nocache", "");
                String szLocalFilePath = imagePath.replace("content://online.galmerel.stickercontentprovider/", "");
                imagePath = imagePath.substring(imagePath.lastIndexOf('/')+1);
                String fileUrl = serverUrl + "/" + szDownloadUrl;
                // Directory part of the path, made by removing the file name; replace removes
                // every occurrence of that name.
                File localDir = new File(rootDir, szDownloadUrl.replace(imagePath, ""));
                // Canonical paths resolve "..", so a path that would land outside rootDir throws
                // IllegalArgumentException, which the IOException handler does not catch.
                if (!(localDir.getCanonicalPath()).startsWith(rootDir.getCanonicalPath())) {
                    throw new IllegalArgumentException("Not Allow");
               }
                if (!localDir.exists()) {
                    localDir.mkdirs();
                }
                File localFile = new File(rootDir, szLocalFilePath);
                if (!(localFile.getCanonicalPath()).startsWith(rootDir.getCanonicalPath())) {
                    throw new IllegalArgumentException("Not Allow");
                }
                // Downloads when the file is missing or a fresh copy was forced; otherwise the
                // existing file is served.
                if (!localFile.exists() || force) {
                    if (force) Log.i("GalmeRel", "No Cache. Force download");
                    Log.i("GalmeRel", "Request URL: " + fileUrl);
                    FileDownloader.download(fileUrl, localFile, 1);
                }
                else {
                    Log.i("GalmeRel", "File Exists: Skip download.");
                }
                Log.i("GalmeRel", "Sticker Path: " + localFile.getAbsolutePath());
                ParcelFileDescriptor parcel = ParcelFileDescriptor.open(localFile, ParcelFileDescriptor.MODE_READ_ONLY);
                // Only PNG files go into the map; other types are checked on disk on each call.
                if (extension.equals("png")) {
                    fileUriCache.put(uri.toString(), localFile);
                }
                Log.i("GalmeRel", "openAssetFile path=" + parcel.toString());
                return parcel;
            } catch (IOException e) {
                Log.e("GalmeRel", "error: "+e);
                return super.openFile(uri, mode);
            }
        }
    }

    /**
     * With a selection, code 3 gives the sticker list and any other URI, matched or not, treats
     * the selection as a pack name and downloads it fresh. Without one, only codes 2 and 3 are
     * served and everything else throws IllegalArgumentException.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.i("GalmeRel Query", "Request URI from whatsapp: " + uri.toString());
        Cursor cursor;

        if (selection != null) {
            Log.i("GalmeRel Query", "selection: " + selection);
            int requestCode = uriMatcher.match(uri);
            Log.i("GalmeRel Query", "Request Code: " + requestCode);
            if (requestCode == 3) {
                cursor = queryStickersWithSelection(uri, selection);
            } else {
                cursor = queryPackCursor(uri, selection, true);
            }
        }else  {
            Log.i("GalmeRel Query", "no selection");
            int requestCode = uriMatcher.match(uri);
            Log.i("GalmeRel Query", "Request Code: " + requestCode);

            switch (requestCode) {
                case 2: cursor = queryPackMetadata(uri); break;
                case 3: cursor = queryStickers(uri); break;
                default: throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
