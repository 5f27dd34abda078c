/*
 * Opens WhatsApp's add-pack screen for a pack id and name, together with StickerContentProvider's
 * authority so WhatsApp can read the pack back. Every entry point builds the same intent through
 * createIntent(). One starts it with a request code and the others go through an
 * ActivityResultLauncher; all show an error toast when no app handles the action.
 */
package com.pellano.besticky.export.whatsapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.pellano.besticky.R;

/**
 * Hands a pack to WhatsApp through its ENABLE_STICKER_PACK intent. WhatsApp then reads the pack
 * from StickerContentProvider under the authority passed here, and answers RESULT_OK when the
 * pack was added and RESULT_CANCELED otherwise.
 */
public class WhatsAppUtils {

    public static final String ACTION_ENABLE_STICKER_PACK = "com.whatsapp.intent.action.ENABLE_STICKER_PACK";
    public static final String EXTRA_STICKER_PACK_ID = "sticker_pack_id";
    public static final String EXTRA_STICKER_PACK_AUTHORITY = "sticker_pack_authority";
    public static final String EXTRA_STICKER_PACK_NAME = "sticker_pack_name";
    /**
     * Request code used only by the startActivityForResult() path; the result returns with this
     * code.
     */
    public static final int ADD_PACK = 200;

    public static void addPreparedStickerPackToWhatsApp(AppCompatActivity activity, String packId, String packName,
                                                        ActivityResultLauncher<Intent> launcher) {
        // Prepared and user packs share one intent, since the provider finds either kind by its
        // id.
        addUsersStickerPackToWhatsApp(activity, packId, packName, launcher);
    }

    public static void addUsersStickerPackToWhatsApp(AppCompatActivity activity, String packId, String name) {
        try {
            activity.startActivityForResult(createIntent(packId, name), ADD_PACK);
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles the action.
            Toast.makeText(activity, R.string.dialog_message_error_export, Toast.LENGTH_LONG).show();
        }
    }

    public static void addUsersStickerPackToWhatsApp(AppCompatActivity activity, String packId, String name,
                                                     ActivityResultLauncher<Intent> launcher) {
        try {
            launcher.launch(createIntent(packId, name));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.dialog_message_error_export, Toast.LENGTH_LONG).show();
        }
    }

    private static Intent createIntent(String packId, String name) {
        Intent intent = new Intent(ACTION_ENABLE_STICKER_PACK);
        intent.putExtra(EXTRA_STICKER_PACK_ID, packId);
        intent.putExtra(EXTRA_STICKER_PACK_AUTHORITY, StickerContentProvider.AUTHORITY);
        intent.putExtra(EXTRA_STICKER_PACK_NAME, name);
        return intent;
    }
}
