/*
 * One sticker entry: its image file name and the emojis listed for it, both held in final fields.
 */
package online.galmerel;

import java.util.List;

public class Sticker {
    public final String fileName;
    public final List<String> emojis;

    public Sticker(String fileName, List<String> emojis) {
        this.fileName = fileName;
        this.emojis = emojis;
    }
}
