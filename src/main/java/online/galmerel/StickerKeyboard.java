package online.galmerel;

import android.annotation.SuppressLint;
import android.content.ClipDescription;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import storage.StickerPrefs;

public class StickerKeyboard extends InputMethodService {
    private View rootView;
    private PreferenceStore prefs = new PreferenceStore(this, "stickerKeyboard");
    private Button hiddenButton;

    /**
     * Needs the IME window's token; each missing step throws, and that and any failure of the
     * switch call are caught and only logged.
     */
    public void switchToPreviousKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager == null) {
                throw new Exception();
            }
            Window window = this.getWindow().getWindow();
            if (window == null) {
                throw new Exception();
            }
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            if (layoutParams == null) {
                throw new Exception();
            }
            inputMethodManager.switchToLastInputMethod(layoutParams.token);
        } catch (Throwable throwable) {
            Log.e("GalmeRel", "cannot set the previous input method:");
        }
    }

    /**
     * On API 25 and above read permission on the URI is granted to the editor's app so it can open
     * the sticker; older versions pass no flags.
     */
    public void commitSticker(String stickerUri) {
        Uri uri = Uri.parse(stickerUri);
        InputContentInfoCompat inputContentInfoCompat = new InputContentInfoCompat(
                uri, new ClipDescription("Sticker", new String[]{getString(R.string.mime_type)}), null);
        InputConnectionCompat.commitContent(getCurrentInputConnection(), getCurrentInputEditorInfo(), inputContentInfoCompat,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ? InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION : 0, null);
    }
    
    public String getPackListJson() {
        HashMap packList = prefs.get("packList");
        return packMapToJson(packList);
    }

    /**
     * Each value is parsed as JSON and nested under its key, e.g. {cats: "{\"n\":1}"} gives
     * {"cats":{"n":1}}. Entries with invalid JSON are logged and dropped, so the result is still
     * valid JSON; keys and values must be Strings or the casts throw.
     */
    public String packMapToJson(HashMap map) {
        Set entries = map.entrySet();
        Log.e("GalmeRel", "Sticker Keyboard: Size " + map.size());
        JSONObject jsonObject = new JSONObject();
        Iterator iterator = entries.iterator();
        while(iterator.hasNext()) {
            HashMap.Entry entry = (HashMap.Entry) iterator.next();
            String key = (String) entry.getKey();
            String val = (String) entry.getValue();
            try {
                jsonObject.put(key, new JSONObject(val));
            } catch (JSONException e) {
                Log.e("GalmeRel", "Parse JSON Error in sticker keyboard: " + e.getMessage());
            }
        }
        return jsonObject.toString();
    }

    /**
     * Chinese gives "/HK/zh" whatever the region, and any other language gives an empty string; it
     * is appended to the store URL and to share links.
     */
    public String getLocaleSuffix() {
        if (!Locale.getDefault().getLanguage().equals("zh")) {
            return "";
        }
        return "/HK/zh";
    }

    /**
     * Adds no escaping, so the text must not contain quotes or backslashes if the result is to be
     * a valid JavaScript string literal.
     */
    public String quote(String str) {
        return "\"" + str + "\"";
    }

    public void loadSavedPacks() {
        HashMap packList = prefs.get("packList");
        loadPackList(packList);
    }

    public void loadPackList(HashMap map) {
        evaluateJs("loadJSON(%s)", packMapToJson(map));
    }

    private WebView webView;

    /**
     * Arguments are inserted raw, so each must already be a JavaScript expression, e.g.
     * ("loadJSON(%s)", "{}") loads "javascript:loadJSON({});". webView must be set by
     * onCreateInputView first.
     */
    protected void evaluateJs(String script, String... args) {
        String url = "javascript:" + String.format(script, (Object[]) args) + ";";
        webView.loadUrl(url);
    }

    @Override @SuppressLint({"ClickableViewAccessibility","SetJavaScriptEnabled"})
    public View onCreateInputView() {
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();

        rootView = getLayoutInflater().inflate(R.layout.sticker_keyboard, null);
        hiddenButton = rootView.findViewById(R.id.button);
        hiddenButton.setVisibility(View.GONE);
        hiddenButton.setOnClickListener(v -> commitSticker(""));

        WebView.setWebContentsDebuggingEnabled(true); // allow viewing in chrome
        webView = rootView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        ViewGroup.LayoutParams layout = webView.getLayoutParams();
        // For example a 2000 px tall screen gives a 900 px WebView, 45 percent of the height.
        layout.height = (int) (metrics.heightPixels * 0.45);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                evaluateJs("ready(%s, %s, %s)", quote("file://" + getExternalFilesDir(null).getAbsolutePath() + "/stickers_asset"), getPackListJson(), quote(Locale.getDefault().getLanguage()));
                Log.i("GalmeRel", "Keyboard Ready");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning true consumes the URL so the WebView does not navigate; unrecognised
                // URLs return false and load normally.
                if (url.startsWith("content://")) {
                    commitSticker(url);
                    return true;
                } else if (url.equals("action://store")) {
                    String languageSuffix = getLocaleSuffix();
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://whatsticker.online/c/category/animated-stickers" + languageSuffix));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    StickerKeyboard.this.startActivity(intent);
                    return true;
                } else if (url.equals("action://keyboard")) {
                    switchToPreviousKeyboard();
                    return true;
                } else if (url.startsWith("action://share/")) {
                    try {
                        // The share target is URL-decoded, given the locale suffix and typed into
                        // the editor; a decoding error is ignored and the URL is still consumed.
                        String shareUrl = URLDecoder.decode(url.replace("action://share/", ""), "UTF-8");
                        shareUrl += getLocaleSuffix();
                        getCurrentInputConnection().commitText(shareUrl, 1);
                    } catch (UnsupportedEncodingException e) {
                    }
                    return true;
                } else if (url.startsWith("action://delete/")) {
                    // Removes the pack from the saved map, stores the map again and re-renders the
                    // page with it.
                    String packName = url.replace("action://delete/", "");
                    HashMap packList = prefs.get("packList");
                    packList.remove(packName);
                    prefs.put("packList", packList);
                    loadPackList(packList);
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl("file:///android_asset/keyboard/keyboard.html");

        return rootView;
    }

    @Override
    public void onStartInputView(EditorInfo attributes, boolean restarting) {
        String[] mimeTypes = EditorInfoCompat.getContentMimeTypes(attributes);
        boolean supported = false;

        for (String mimeType : mimeTypes) {
            if (ClipDescription.compareMimeTypes(mimeType, getString(R.string.mime_type))) {
                supported = true;
            }
        }
        if (!supported) {
            switchToPreviousKeyboard();
            return;
        }
        // Reload the pack list when a new animated sticker was added
        if (StickerPrefs.getBoolean(this, "newAnimatedSticker")) {
            // The flag is cleared before reloading so that each setting of it causes one reload.
            StickerPrefs.putBoolean(this, "newAnimatedSticker", false);
            loadSavedPacks();
        }
    }
}
