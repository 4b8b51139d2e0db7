/*
 * Mutable holder for one pack's metadata, filled field by field by StickerParser. The two store
 * links come from the document's top level, and getStickers returns the live list that the parser
 * appends to.
 */
package online.galmerel;

import java.util.ArrayList;
import java.util.List;

public class StickerPack {
    public String identifier;
    public String name;
    public String publisher;
    public String trayIcon;
    public String playStoreLink;
    public String iosAppLink;
    public String publisherEmail;
    public String publisherWebsite;
    public String privacyPolicyWebsite;
    public String licenseAgreementWebsite;
    public String imageDataVersion;
    public boolean willNotCacheStickers;
    public boolean animated;
    private final List<Sticker> stickers = new ArrayList<>();

    public List<Sticker> getStickers() {
        return stickers;
    }
}
