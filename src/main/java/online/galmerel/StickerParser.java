/*
 * Streams a JSON pack document through JsonReader into StickerPack objects. parse walks the
 * top-level object and hands each element of sticker_packs to readPack, which hands each element
 * of stickers to readSticker. Unknown keys are skipped at every level, so extra fields do not stop
 * reading. The two store links sit at the top level but are copied into the packs only after the
 * whole object is read, because they may come after sticker_packs in the document.
 */
package online.galmerel;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Reads a pack document in WhatsApp's sticker-pack contents format. */
public class StickerParser {

    public static List<StickerPack> parse(InputStream in) throws IOException {
        List<StickerPack> packs = new ArrayList<>();
        // Kept until the end; if the document lacks these keys, every pack gets null links.
        String playStoreLink = null;
        String iosAppLink = null;
        // The try-with-resources closes the reader, and with it the stream passed in, whether
        // parsing ends normally or throws.
        try (JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "android_play_store_link": playStoreLink = reader.nextString(); break;
                    case "ios_app_store_link": iosAppLink = reader.nextString(); break;
                    case "sticker_packs":
                        reader.beginArray();
                        while (reader.hasNext()) {
                            packs.add(readPack(reader));
                        }
                        reader.endArray();
                        break;
                    // skipValue consumes a whole value, nested objects and arrays included, so the
                    // reader stays aligned on the next name.
                    default: reader.skipValue();
                }
            }
            reader.endObject();
        }
        // Each pack receives the same two values, so an empty sticker_packs array returns an empty
        // list and sets nothing.
        for (StickerPack pack : packs) {
            pack.playStoreLink = playStoreLink;
            pack.iosAppLink = iosAppLink;
        }
        return packs;
    }

    private static StickerPack readPack(JsonReader reader) throws IOException {
        StickerPack pack = new StickerPack();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "identifier": pack.identifier = reader.nextString(); break;
                case "name": pack.name = reader.nextString(); break;
                case "publisher": pack.publisher = reader.nextString(); break;
                case "tray_image_file": pack.trayIcon = reader.nextString(); break;
                // nextString also accepts a JSON number and returns its text, so a version written
                // as 3 is stored as "3".
                case "image_data_version": pack.imageDataVersion = reader.nextString(); break;
                // avoid_cache and animated_sticker_pack must be JSON booleans; a quoted "true"
                // makes nextBoolean throw. A missing key leaves the field false.
                case "avoid_cache": pack.willNotCacheStickers = reader.nextBoolean(); break;
                case "publisher_email": pack.publisherEmail = reader.nextString(); break;
                case "publisher_website": pack.publisherWebsite = reader.nextString(); break;
                case "privacy_policy_website": pack.privacyPolicyWebsite = reader.nextString(); break;
                case "license_agreement_website": pack.licenseAgreementWebsite = reader.nextString(); break;
                case "animated_sticker_pack": pack.animated = reader.nextBoolean(); break;
                case "stickers":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Stickers are appended in document order to the pack's own list.
                        pack.getStickers().add(readSticker(reader));
                    }
                    reader.endArray();
                    break;
                default: reader.skipValue();
            }
        }
        reader.endObject();
        return pack;
    }

    private static Sticker readSticker(JsonReader reader) throws IOException {
        // fileName stays null when image_file is absent, while emojis starts empty, so a sticker
        // without emojis gets an empty list rather than null.
        String fileName = null;
        List<String> emojis = new ArrayList<>();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "image_file": fileName = reader.nextString(); break;
                case "emojis":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        emojis.add(reader.nextString());
                    }
                    reader.endArray();
                    break;
                default: reader.skipValue();
            }
        }
        reader.endObject();
        return new Sticker(fileName, emojis);
    }
}
