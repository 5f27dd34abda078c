// Stand-in for androidx.emoji's bundled-font config (Google's Maven repository only, not Maven Central).
// Bundles no font; see EmojiCompat.
package androidx.emoji.bundled;

import android.content.Context;
import androidx.emoji.text.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {
    public BundledEmojiCompatConfig(Context context) {}
}
