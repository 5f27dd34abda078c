// Stand-in for androidx.emoji (served by Google's Maven repository only, not Maven Central). Loads no emoji font:
// emoji render with the platform font.
package androidx.emoji.text;

public class EmojiCompat {
    private EmojiCompat() {}

    /** Nothing to load: no emoji font, no metadata. */
    public static EmojiCompat init(Config config) {
        return new EmojiCompat();
    }

    public abstract static class Config {
        protected Config() {}
    }
}
