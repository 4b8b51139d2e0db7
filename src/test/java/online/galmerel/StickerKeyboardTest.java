/*
 * Robolectric tests of the sticker keyboard input method and the page shown in its WebView. Setup
 * saves the cats and dogs pack documents from stubs/data under packList through PreferenceStore,
 * then creates the input view. startInput binds a connection that records committed text and
 * content in committed, calling doStartInput through reflection. Tests pass URLs to the WebView's
 * client and check what was committed, which activity started, and the javascript: URL loaded
 * last.
 */
package online.galmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import storage.StickerPrefs;

@RunWith(RobolectricTestRunner.class)
public class StickerKeyboardTest {
    /**
     * The default Locale is JVM-wide, so it is saved here and restored after each test; otherwise
     * the tests that switch to Chinese would leak into later ones.
     */
    private final Locale locale = Locale.getDefault();
    private final List<Object> committed = new ArrayList<>();
    private int commitFlags;
    private StickerKeyboard keyboard;
    private View view;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void startKeyboardWithTwoSavedPacks() throws Exception {
        keyboard = Robolectric.setupService(StickerKeyboard.class);
        HashMap<String, String> packs = new HashMap<>();
        for (String name : new String[]{"cats", "dogs"}) {
            packs.put(name, new String(Files.readAllBytes(Paths.get("stubs/data/cache/pack/" + name)), "UTF-8"));
        }
        // Written before the input view exists, so the ready script produced once the page
        // finishes loading contains both packs.
        new PreferenceStore(keyboard, "stickerKeyboard").put("packList", packs);
        view = keyboard.onCreateInputView();
        webView = view.findViewById(R.id.webView);
        client = shadowOf(webView).getWebViewClient();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * setContentMimeTypes declares the content the target editor accepts; the tests pass the
     * keyboard's own mime_type string or image/png.
     */
    private EditorInfo editor(String... mimeTypes) {
        EditorInfo info = new EditorInfo();
        EditorInfoCompat.setContentMimeTypes(info, mimeTypes);
        return info;
    }

    private void startInput(EditorInfo info) {
        // Only the two commit paths are overridden: text is kept as a String, and content as the
        // InputContentInfo, with its flags saved in commitFlags.
        InputConnection connection = new BaseInputConnection(view, true) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                return committed.add(text.toString());
            }

            @Override
            public boolean commitContent(InputContentInfo content, int flags, Bundle opts) {
                commitFlags = flags;
                return committed.add(content);
            }
        };
        // doStartInput is not public API on InputMethodService, so it is called reflectively to
        // bind this connection and editor without a real client app.
        ReflectionHelpers.callInstanceMethod(keyboard, "doStartInput", ClassParameter.from(InputConnection.class, connection),
                ClassParameter.from(EditorInfo.class, info), ClassParameter.from(boolean.class, false));
    }

    private String lastScript() {
        // Robolectric keeps only the most recent URL, so each check sees the newest page or
        // script.
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void inputViewLoadsThePageAndHandsItTheSavedPacks() {
        assertEquals(View.GONE, view.findViewById(R.id.button).getVisibility());
        assertEquals("file:///android_asset/keyboard/keyboard.html", lastScript());
        // Finishing the page load is expected to call ready with the external stickers_asset
        // folder, a map holding both packs, and "en" as the last argument.
        client.onPageFinished(webView, lastScript());
        String ready = lastScript();
        assertTrue(ready, ready.startsWith("javascript:ready(\"file://" + keyboard.getExternalFilesDir(null).getAbsolutePath() + "/stickers_asset\", {"));
        assertTrue(ready, ready.contains("ws-pack-cats") && ready.contains("ws-pack-dogs") && ready.endsWith(", \"en\");"));
    }

    @Test
    public void aStickerUrlCommitsTheStickerContent() {
        startInput(editor(keyboard.getString(R.string.mime_type)));
        String sticker = "content://online.galmerel.stickercontentprovider/stickers_asset/ws-pack-cats/1.webp";
        assertTrue(client.shouldOverrideUrlLoading(webView, sticker));
        // The sticker URL must be committed as content of type image/webp.wasticker, with the
        // read-grant flag that lets the receiving app open the provider URI.
        InputContentInfo content = (InputContentInfo) committed.get(0);
        assertEquals(sticker, content.getContentUri().toString());
        assertEquals("image/webp.wasticker", content.getDescription().getMimeType(0));
        assertEquals(InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, commitFlags);
    }

    @Test
    public void storeOpensTheAnimatedCategoryWithTheChineseSuffix() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "action://store"));
        // The store action starts an activity whose data URL ends in the animated category; under
        // a Chinese default locale, /HK/zh is appended to the same URL.
        String store = shadowOf(keyboard).getNextStartedActivity().getDataString();
        assertTrue(store, store.endsWith("/c/category/animated-stickers"));
        Locale.setDefault(Locale.CHINESE);
        client.shouldOverrideUrlLoading(webView, "action://store");
        assertEquals(store + "/HK/zh", shadowOf(keyboard).getNextStartedActivity().getDataString());
    }

    @Test
    public void keyboardActionSwitchesBack() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "action://keyboard"));
        // Checks only that nothing logged under the GalmeRel tag starts with "cannot set".
        assertTrue(ShadowLog.getLogsForTag("GalmeRel").stream().noneMatch(log -> log.msg.startsWith("cannot set")));
    }

    @Test
    public void shareTypesTheDecodedLinkWithTheLocaleSuffix() throws Exception {
        Locale.setDefault(Locale.CHINESE);
        startInput(editor(keyboard.getString(R.string.mime_type)));
        String link = "https://example.org/pack/cats";
        // The link travels URL-encoded inside the action and must be decoded before it is typed,
        // with /HK/zh added under the Chinese locale.
        assertTrue(client.shouldOverrideUrlLoading(webView, "action://share/" + URLEncoder.encode(link, "UTF-8")));
        assertEquals(Collections.singletonList(link + "/HK/zh"), committed);
    }

    @Test
    public void deleteSavesTheSmallerListAndReloadsIt() {
        // Deleting cats must save a map holding only dogs and push that map to the page through
        // loadJSON.
        assertTrue(client.shouldOverrideUrlLoading(webView, "action://delete/cats"));
        assertEquals(Collections.singleton("dogs"), new PreferenceStore(keyboard, "stickerKeyboard").get("packList").keySet());
        assertTrue(lastScript(), lastScript().startsWith("javascript:loadJSON({\"dogs\":") && !lastScript().contains("ws-pack-cats"));
    }

    @Test
    public void startReloadsThePacksOnlyInAnEditorThatTakesStickers() {
        // The flag starts true. An editor taking only image/png must leave it set and load no
        // script, while one taking the sticker mime type clears it and reloads the packs through
        // loadJSON.
        StickerPrefs.putBoolean(keyboard, "newAnimatedSticker", true);
        keyboard.onStartInputView(editor("image/png"), false);
        assertTrue(StickerPrefs.getBoolean(keyboard, "newAnimatedSticker"));
        assertFalse(lastScript().startsWith("javascript:"));

        keyboard.onStartInputView(editor(keyboard.getString(R.string.mime_type)), false);
        assertFalse(StickerPrefs.getBoolean(keyboard, "newAnimatedSticker"));
        assertTrue(lastScript(), lastScript().startsWith("javascript:loadJSON({"));
    }
}
