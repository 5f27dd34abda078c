/*
 * Holds the sticker editor's shared constants and lookup tables: intent-style string keys, folder
 * and temp file names, mask colours, palettes, fonts, shapes, addon packs and the scroll content.
 * makeAddonsPacksList and makeShapesList read the current date (the pack builder also reads the
 * default language) and put seasonal entries ahead of the fixed arrays. Each call returns a new
 * LinkedList, but its elements are the shared top-level objects, not copies. makeShapesList also
 * reads the remote unlock map and rewrites the payment type of the shared shapes entries in place,
 * so later readers of shapes see that change.
 */
package com.pellano.besticky

import android.view.Gravity
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.ui.screen_create_sticker.addons.AddonPackInfo
import com.pellano.besticky.utilities.FontInfo
import com.pellano.besticky.utilities.SS5ScrolInfo
import com.pellano.besticky.utilities.ShapeInfo
import java.util.Calendar
import java.util.LinkedList
import java.util.Locale

/**
 * The three click timing values are plain Ints with no unit attached here, so callers decide how
 * to read them.
 */
const val CLICK_TIMEOUT = 300
/**
 * This is larger than CLICK_TIMEOUT and CLICK_DELAY_TOOLBAR, so swapping one constant for another
 * changes how long a caller waits.
 */
const val CLICK_DELAY = 1000
const val CLICK_DELAY_TOOLBAR = 400

/**
 * The mask colours are raw signed ARGB Ints and must stay exactly as written, because drawing code
 * may compare pixels or paints against them.
 */
const val MASK_RESTORE_COLOR:Int = -1307435419
const val MASK_ERASE_COLOR:Int   = -1303444692
const val MASK_DEFAULT_COLOR:Int = -1306715618
/**
 * This has the same value as MASK_RESTORE_COLOR, so any check against one of these two colours
 * also matches the other.
 */
const val MASK_OTHER_COLOR:Int   = -1307435419
/**
 * This brush value differs from every MASK_ constant, so a pixel drawn with it never equals any of
 * them.
 */
const val BRASH_ERASE_COLOR:Int  = -1301215937

const val PUSH_TITLE = "push_title"
/**
 * This holds the same string as PREPARED_DIR_REMOTE, so the local and remote prepared folders
 * share one name.
 */
const val PREPARED_DIR = "preparedPacks"
/**
 * Unlike the prepared and template pairs, the local sticker folder name differs from
 * STICKER_DIR_REMOTE.
 */
const val STICKER_DIR = "stickerPacks"
/**
 * This matches TEMPLATE_DIR_REMOTE character for character, just as PREPARED_DIR matches its
 * remote twin.
 */
const val TEMPLATE_DIR = "templatePacks"
const val STICKER_DIR_REMOTE = "stickerImagePacks"
const val PREPARED_DIR_REMOTE = "preparedPacks"
const val TEMPLATE_DIR_REMOTE = "templatePacks"
/**
 * This is a single Int with no second dimension beside it.
 */
const val STICKER_SIZE = 512
/**
 * This is a fixed file name inside a pack folder, so each pack has exactly one icon file under
 * this name.
 */
const val STICKER_PACK_IC_FILE_NAME = "ic_pack.png"
/**
 * The temp file names are fixed, not unique per call, so any two writers that use the same
 * constant target the same file name.
 */
const val DEFAULT_STICKER_FILE_NAME_PNG = "sticker_tmp.png"
const val DEFAULT_STICKER_FILE_NAME_WEBP = "sticker_tmp.webp"
const val DEFAULT_STICKER_FILE_NAME_GIF = "sticker_tmp.gif"
/**
 * Animated output gets its own names, so writing a still temp file never replaces an animated one.
 */
const val DEFAULT_STICKER_FILE_NAME_ANIMATION_WEBP = "sticker_tmp_animation.webp"
const val DEFAULT_STICKER_FILE_NAME_FULL_ANIMATION_WEBP = "sticker_tmp_full_animation.webp"
/**
 * The key constants below are string keys; the writer and the reader must both use the constant,
 * because a changed value no longer matches data written under the old one.
 */
const val EVENT_DIALOG_STICKER = "event_dialog_sticker"
const val STICKER_PACK_ID = "sticker_pack_id"
const val STICKER_ID = "sticker_id"
const val SOURCE_URI = "source_uri"
const val TEMPLATE_PACK_ID = "template_pack_id"
const val TEMPLATE_STICKER_ID = "template_sticker_id"

/**
 * This is declared as Long, not Int, unlike the other numeric constants here.
 */
const val REALM_VERSION: Long = 16

// UA
const val VIBRATION_AMPLITUDE = 128
/**
 * This is the standard HTTP header name, paired with USER_AGENT_VALUE as a name and value.
 */
const val USER_AGENT = "User-Agent"
/**
 * This is a fixed browser-style string, so every request that sends it looks the same regardless
 * of device.
 */
const val USER_AGENT_VALUE = "Mozilla/5.0 (U; Android) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"

// PackageName
const val INSTAGRAM_PACKAGE = "com.instagram.android"
const val TIK_TOK_PACKAGE = "com.zhiliaoapp.musically"

// Shapes list
val shapes = arrayOf(
    ShapeInfo(R.drawable.form_splash,  R.drawable.ic_form_splash,  R.string.Splash,   PaymentType.TIK_TOK),
    ShapeInfo(R.drawable.form_leaf,    R.drawable.ic_form_leaf,    R.string.Leaf,     PaymentType.TIK_TOK),
    ShapeInfo(R.drawable.form_heart,   R.drawable.ic_form_heart,   R.string.Heart,    PaymentType.FREE),
    ShapeInfo(R.drawable.form_berry,   R.drawable.ic_form_berry,   R.string.Berry,    PaymentType.MONEY),
    ShapeInfo(R.drawable.form_gift,    R.drawable.ic_form_gift,    R.string.Gift,     PaymentType.FREE),
    ShapeInfo(R.drawable.form_bulb,    R.drawable.ic_form_bulb,    R.string.Bulb,     PaymentType.MONEY),
    ShapeInfo(R.drawable.form_tv,      R.drawable.ic_form_tv,      R.string.TV,       PaymentType.MONEY),
    ShapeInfo(R.drawable.form_mickey,  R.drawable.ic_form_mickey,  R.string.Mickey,   PaymentType.FREE),
    ShapeInfo(R.drawable.form_fries,   R.drawable.ic_form_fries,   R.string.Fries,    PaymentType.MONEY),
    ShapeInfo(R.drawable.form_like,    R.drawable.ic_form_like,    R.string.Like,     PaymentType.MONEY),
    ShapeInfo(R.drawable.form_cat,     R.drawable.ic_form_cat,     R.string.Cat,      PaymentType.FREE),
    ShapeInfo(R.drawable.form_clock,   R.drawable.ic_form_clock,   R.string.Clock,    PaymentType.MONEY),
    ShapeInfo(R.drawable.form_poop,    R.drawable.ic_form_poop,    R.string.Poop,     PaymentType.MONEY),
    ShapeInfo(R.drawable.form_diamond, R.drawable.ic_form_diamond, R.string.Diamond,  PaymentType.FREE),
    ShapeInfo(R.drawable.form_beer,    R.drawable.ic_form_beer,    R.string.Beer,     PaymentType.MONEY),
    ShapeInfo(R.drawable.form_bubble,  R.drawable.ic_form_bubble,  R.string.Bubble,   PaymentType.FREE),
    ShapeInfo(R.drawable.form_cactus,  R.drawable.ic_form_cactus,  R.string.Cactus,   PaymentType.MONEY),
    ShapeInfo(R.drawable.form_foamy,   R.drawable.ic_form_foamy,   R.string.Foamy,    PaymentType.MONEY),
    ShapeInfo(R.drawable.form_fluffy,  R.drawable.ic_form_fluffy,  R.string.Fluffy,   PaymentType.FREE),
    ShapeInfo(R.drawable.form_blotch,  R.drawable.ic_form_blotch,  R.string.Blotch,   PaymentType.MONEY),
    ShapeInfo(R.drawable.form_hexagon, R.drawable.ic_form_hexagon, R.string.Hexagon,  PaymentType.FREE),
    ShapeInfo(R.drawable.form_triangle, R.drawable.ic_form_triangle, R.string.Triangle, PaymentType.FREE),
    ShapeInfo(R.drawable.form_square,   R.drawable.ic_form_square,   R.string.Square,   PaymentType.FREE),
    ShapeInfo(R.drawable.form_circle,   R.drawable.ic_form_circle,   R.string.Circle,   PaymentType.FREE)
)

/**
 * These are Halloween shapes that makeShapesList puts before shapes only from October 15 to
 * November 3. The pumpkin and ghost entries use pack icons, not ic_form_ icons.
 */
val shapes_hw = arrayOf(
    ShapeInfo(R.drawable.form_pumpkin,  R.drawable.ic_stick_pack_halloween_pumpkin,  R.string.Pumpkin,  PaymentType.FREE),
    ShapeInfo(R.drawable.form_ghost,    R.drawable.ic_stick_pack_halloween_ghost,  R.string.Ghost,   PaymentType.MONEY),
    ShapeInfo(R.drawable.form_skull,    R.drawable.ic_form_skull,  R.string.Skull,   PaymentType.MONEY),
    ShapeInfo(R.drawable.form_bat,      R.drawable.ic_form_bat,    R.string.Bat,     PaymentType.MONEY),
    ShapeInfo(R.drawable.form_spider,   R.drawable.ic_form_spider,  R.string.Spider,  PaymentType.FREE)
)

/**
 * These are New Year shapes that makeShapesList puts first from December 18 through the end of
 * January. The window is wider than the January 5 cutoff used for the new-year addon packs.
 */
val shapes_ny = arrayOf(
    ShapeInfo(R.drawable.form_xmas_tree,  R.drawable.ic_form_xmas_tree,  R.string.Xmas_Tree,  PaymentType.FREE),
    ShapeInfo(R.drawable.form_snowflake,  R.drawable.ic_form_snowflake,  R.string.Snowflake,  PaymentType.MONEY),
    ShapeInfo(R.drawable.form_sock,       R.drawable.ic_form_sock,       R.string.Stocking,  PaymentType.MONEY),
    ShapeInfo(R.drawable.form_elk,        R.drawable.ic_form_elk,        R.string.Deer,      PaymentType.FREE),
    ShapeInfo(R.drawable.form_snowman,    R.drawable.ic_form_snowman,    R.string.Snowman,   PaymentType.MONEY),
    ShapeInfo(R.drawable.form_mitten,     R.drawable.ic_form_mitten,     R.string.Mitten,    PaymentType.FREE),
    ShapeInfo(R.drawable.form_bell,       R.drawable.ic_form_bell,       R.string.Bell,      PaymentType.MONEY),
    ShapeInfo(R.drawable.form_ball,       R.drawable.ic_form_ball,       R.string.Ball,      PaymentType.MONEY),
    ShapeInfo(R.drawable.form_hat,        R.drawable.ic_form_hat,        R.string.Hat,       PaymentType.FREE),
    ShapeInfo(R.drawable.form_star,       R.drawable.ic_form_star,       R.string.Star,      PaymentType.FREE)

)

// Fonts list
val fonts = arrayOf(
    FontInfo("Foo", "fonts/Foo__regular.ttf"),
    FontInfo("Budmo", "fonts/Budmo_Jiggler__regular.ttf"),
    FontInfo("Opera", "fonts/Night_At_The_Opera_NF__regular.ttf"),
    FontInfo("Jackson", "fonts/Action_Jackson__regular.ttf"),
    FontInfo("Carybe", "fonts/Carybe__regular.otf"),
    FontInfo("Gemelli", "fonts/Gemelli__regular.ttf")
)

// Color palette
val colors = intArrayOf(
    0xFFC7C7C7.toInt(), 0xFF000000.toInt(), 0xFF3897F0.toInt(), 0xFF70C050.toInt(), 0xFFFDCB5B.toInt(),
    0xFFFD8D32.toInt(), 0xFFED4856.toInt(), 0xFFD00769.toInt(), 0xFFA308B9.toInt(), 0xFFEC0013.toInt(),
    0xFFED858D.toInt(), 0xFFFED1D2.toInt(), 0xFFFFDBB4.toInt(), 0xFFFEC282.toInt(), 0xFFD28F46.toInt(),
    0xFF996439.toInt(), 0xFF432224.toInt(), 0xFF1B4A29.toInt(), 0xFF262626.toInt(), 0xFF363636.toInt(),
    0xFF555555.toInt(), 0xFF737373.toInt(), 0xFF999999.toInt(), 0xFFB2B2B2.toInt(), 0xFFDBDBDB.toInt(),
    0xFFEFEFEF.toInt(), 0xFFFEFFFF.toInt(),

    )
/**
 * This array has 28 entries, one more than colors. It starts with two different entries and then
 * repeats colors from its second entry on in the same order, so an index taken from one array
 * points to a different colour in the other.
 */
val bgColors = intArrayOf(
    0x00000000, 0xFFFFFFFF.toInt(), 0xFF000000.toInt(), 0xFF3897F0.toInt(), 0xFF70C050.toInt(), 0xFFFDCB5B.toInt(),
    0xFFFD8D32.toInt(), 0xFFED4856.toInt(), 0xFFD00769.toInt(), 0xFFA308B9.toInt(), 0xFFEC0013.toInt(),
    0xFFED858D.toInt(), 0xFFFED1D2.toInt(), 0xFFFFDBB4.toInt(), 0xFFFEC282.toInt(), 0xFFD28F46.toInt(),
    0xFF996439.toInt(), 0xFF432224.toInt(), 0xFF1B4A29.toInt(), 0xFF262626.toInt(), 0xFF363636.toInt(),
    0xFF555555.toInt(), 0xFF737373.toInt(), 0xFF999999.toInt(), 0xFFB2B2B2.toInt(), 0xFFDBDBDB.toInt(),
    0xFFEFEFEF.toInt(), 0xFFFEFFFF.toInt(),
    )

/**
 * Gravity.START and Gravity.END follow layout direction, so in a right-to-left locale index 0
 * aligns right and index 2 aligns left. Index 1 is centred in both.
 */
val textAligns = intArrayOf(Gravity.START, Gravity.CENTER, Gravity.END)

/**
 * This array has 27 entries like colors and differs only in its first entry, so indices 1 to 26
 * give the same colours in both arrays.
 */
val borderColors = intArrayOf(
    0xFFFFFFFF.toInt(), 0xFF000000.toInt(), 0xFF3897F0.toInt(), 0xFF70C050.toInt(), 0xFFFDCB5B.toInt(),
    0xFFFD8D32.toInt(), 0xFFED4856.toInt(), 0xFFD00769.toInt(), 0xFFA308B9.toInt(), 0xFFEC0013.toInt(),
    0xFFED858D.toInt(), 0xFFFED1D2.toInt(), 0xFFFFDBB4.toInt(), 0xFFFEC282.toInt(), 0xFFD28F46.toInt(),
    0xFF996439.toInt(), 0xFF432224.toInt(), 0xFF1B4A29.toInt(), 0xFF262626.toInt(), 0xFF363636.toInt(),
    0xFF555555.toInt(), 0xFF737373.toInt(), 0xFF999999.toInt(), 0xFFB2B2B2.toInt(), 0xFFDBDBDB.toInt(),
    0xFFEFEFEF.toInt(), 0xFFFEFFFF.toInt(),
    )

/**
 * These 17 packs always appear, after any seasonal packs, in the order written here. Each entry
 * pairs an icon, a name string, a payment type and relative image paths. makeAddonsPacksList never
 * remaps payment types, so the first pack keeps PaymentType.TIK_TOK.
 */
val addonsPacks = arrayOf(
    AddonPackInfo(R.drawable.ic_stick_pack_random, R.string.Random, PaymentType.TIK_TOK, arrayOf(
        "addons/Random/random_1.png", "addons/Random/random_2.png",
        "addons/Random/random_3.png", "addons/Random/random_4.png",
        "addons/Random/random_5.png", "addons/Random/random_6.png",
        "addons/Random/random_7.png", "addons/Random/random_8.png",
        "addons/Random/random_9.png", "addons/Random/random_10.png"
    )),
    AddonPackInfo(R.drawable.ic_stick_pack_love, R.string.Love, PaymentType.MONEY, arrayOf(
        "addons/Love/love_1.webp", "addons/Love/love_2.webp", "addons/Love/love_3.webp",
        "addons/Love/love_4.webp", "addons/Love/love_5.webp", "addons/Love/love_6.webp",
        "addons/Love/love_7.webp", "addons/Love/love_8.webp", "addons/Love/love_9.webp",
        "addons/Love/love_10.webp", "addons/Love/love_11.webp", "addons/Love/love_12.webp",
        "addons/Love/love_13.webp", "addons/Love/love_14.webp", "addons/Love/love_15.webp",
        "addons/Love/love_16.webp"
    )),
    AddonPackInfo(R.drawable.ic_stick_pack_hair, R.string.Hair, PaymentType.FREE, arrayOf(
        "addons/Hair/hair_1.webp", "addons/Hair/hair_2.webp", "addons/Hair/hair_3.webp",
        "addons/Hair/hair_4.webp", "addons/Hair/hair_5.webp", "addons/Hair/hair_6.webp",
        "addons/Hair/hair_7.webp", "addons/Hair/hair_8.webp", "addons/Hair/hair_9.webp",
        "addons/Hair/hair_10.webp"
    )),

    AddonPackInfo(R.drawable.ic_stick_pack_beard, R.string.Beards, PaymentType.MONEY, arrayOf(
        "addons/Beard/beard_1.webp", "addons/Beard/beard_2.webp", "addons/Beard/beard_3.webp",
        "addons/Beard/beard_4.webp", "addons/Beard/beard_5.webp", "addons/Beard/beard_6.webp",
        "addons/Beard/beard_7.webp", "addons/Beard/beard_8.webp", "addons/Beard/beard_9.webp",
        "addons/Beard/beard_10.webp"
    )),

    AddonPackInfo(R.drawable.ic_stick_pack_memes, R.string.Memes, PaymentType.FREE, arrayOf(
        "addons/Memes/memes_1.webp",  "addons/Memes/memes_2.webp",  "addons/Memes/memes_3.webp",
        "addons/Memes/memes_4.webp",  "addons/Memes/memes_5.webp",  "addons/Memes/memes_6.webp",
        "addons/Memes/memes_7.webp",  "addons/Memes/memes_8.webp",  "addons/Memes/memes_9.webp",
        "addons/Memes/memes_10.webp", "addons/Memes/memes_11.webp", "addons/Memes/memes_12.webp",
        "addons/Memes/memes_13.webp", "addons/Memes/memes_14.webp", "addons/Memes/memes_15.webp",
        "addons/Memes/memes_16.webp", "addons/Memes/memes_17.webp", "addons/Memes/memes_18.webp",
        "addons/Memes/memes_19.webp", "addons/Memes/memes_20.webp", "addons/Memes/memes_21.webp",
        "addons/Memes/memes_22.webp"

    )),
    AddonPackInfo(R.drawable.ic_stick_pack_neon, R.string.Neon, PaymentType.MONEY, arrayOf(
        "addons/Neon/neon_1.webp", "addons/Neon/neon_2.webp", "addons/Neon/neon_3.webp",
        "addons/Neon/neon_4.webp", "addons/Neon/neon_5.webp", "addons/Neon/neon_6.webp",
        "addons/Neon/neon_7.webp", "addons/Neon/neon_8.webp", "addons/Neon/neon_9.webp",
        "addons/Neon/neon_10.webp", "addons/Neon/neon_11.webp", "addons/Neon/neon_12.webp",
        "addons/Neon/neon_13.webp", "addons/Neon/neon_14.webp"
    )),
    AddonPackInfo(R.drawable.ic_stick_pack_fun, R.string.Fun, PaymentType.FREE, arrayOf(
        "addons/Fun/fun_1.webp", "addons/Fun/fun_2.webp", "addons/Fun/fun_3.webp",
        "addons/Fun/fun_4.webp", "addons/Fun/fun_5.webp", "addons/Fun/fun_6.webp",
        "addons/Fun/fun_7.webp", "addons/Fun/fun_8.webp", "addons/Fun/fun_9.webp",
        "addons/Fun/fun_10.webp"
    )),
    AddonPackInfo(R.drawable.ic_stick_pack_hearts, R.string.Hearts, PaymentType.MONEY, arrayOf(
        "addons/Heart/heart_1.webp",  "addons/Heart/heart_2.webp", "addons/Heart/heart_3.webp",
        "addons/Heart/heart_4.webp",  "addons/Heart/heart_5.webp", "addons/Heart/heart_6.webp",
        "addons/Heart/heart_7.webp",  "addons/Heart/heart_8.webp", "addons/Heart/heart_9.webp",
        "addons/Heart/heart_10.png"
    )),
    AddonPackInfo(R.drawable.ic_stick_pack_bubbles, R.string.Bubbles, PaymentType.FREE, arrayOf(
        "addons/Bubbles/bubble_1.webp", "addons/Bubbles/bubble_2.webp",
        "addons/Bubbles/bubble_3.webp", "addons/Bubbles/bubble_4.webp",
        "addons/Bubbles/bubble_5.webp", "addons/Bubbles/bubble_6.webp",
        "addons/Bubbles/bubble_7.webp", "addons/Bubbles/bubble_8.webp",
        "addons/Bubbles/bubble_9.webp", "addons/Bubbles/bubble_10.webp",
        "addons/Bubbles/bubble_11.webp", "addons/Bubbles/bubble_12.webp",
        "addons/Bubbles/bubble_13.webp", "addons/Bubbles/bubble_14.webp"
    )),
    AddonPackInfo(R.drawable.ic_stick_pack_mixed, R.string.Mixed, PaymentType.MONEY, arrayOf(
        "addons/Mixed/mixed_1.webp", "addons/Mixed/mixed_2.webp",  "addons/Mixed/mixed_3.webp",
        "addons/Mixed/mixed_4.webp", "addons/Mixed/mixed_5.webp",  "addons/Mixed/mixed_6.webp",
        "addons/Mixed/mixed_7.webp", "addons/Mixed/mixed_8.webp",  "addons/Mixed/mixed_9.webp",
        "addons/Mixed/mixed_10.webp", "addons/Mixed/mixed_11.webp", "addons/Mixed/mixed_12.webp",
        "addons/Mixed/mixed_13.webp", "addons/Mixed/mixed_14.webp", "addons/Mixed/mixed_15.webp",
        "addons/Mixed/mixed_16.webp", "addons/Mixed/mixed_17.webp", "addons/Mixed/mixed_18.webp",
        "addons/Mixed/mixed_19.webp", "addons/Mixed/mixed_20.webp", "addons/Mixed/mixed_22.webp"
    )),
    AddonPackInfo(R.drawable.ic_stick_pack_glasses, R.string.Glasses, PaymentType.FREE, arrayOf(
        "addons/Glasses/glasses_1.webp",  "addons/Glasses/glasses_2.webp",  "addons/Glasses/glasses_3.webp",  "addons/Glasses/glasses_4.webp",
        "addons/Glasses/glasses_5.webp",  "addons/Glasses/glasses_6.webp",  "addons/Glasses/glasses_7.webp",  "addons/Glasses/glasses_8.webp",
        "addons/Glasses/glasses_9.webp",  "addons/Glasses/glasses_10.webp", "addons/Glasses/glasses_11.webp", "addons/Glasses/glasses_12.webp",
        "addons/Glasses/glasses_13.webp", "addons/Glasses/glasses_14.webp", "addons/Glasses/glasses_15.webp", "addons/Glasses/glasses_16.webp"
    )),
    AddonPackInfo(R.drawable.ic_stick_pack_fresh, R.string.Fresh, PaymentType.MONEY, arrayOf(
        "addons/Fresh/fresh_1.webp",  "addons/Fresh/fresh_2.webp",  "addons/Fresh/fresh_3.webp",  "addons/Fresh/fresh_4.webp",
        "addons/Fresh/fresh_5.webp",  "addons/Fresh/fresh_6.webp",  "addons/Fresh/fresh_7.webp",  "addons/Fresh/fresh_8.webp",
        "addons/Fresh/fresh_9.webp",  "addons/Fresh/fresh_10.webp", "addons/Fresh/fresh_11.webp", "addons/Fresh/fresh_12.webp",
        "addons/Fresh/fresh_13.webp", "addons/Fresh/fresh_14.webp", "addons/Fresh/fresh_15.webp", "addons/Fresh/fresh_16.webp"
    )),
    AddonPackInfo(R.drawable.ic_stick_pack_eyes, R.string.Eyes, PaymentType.FREE, arrayOf(
        "addons/Eyes/eyes_1.webp",  "addons/Eyes/eyes_2.webp",  "addons/Eyes/eyes_3.webp",  "addons/Eyes/eyes_4.webp",
        "addons/Eyes/eyes_5.webp",  "addons/Eyes/eyes_6.webp",  "addons/Eyes/eyes_7.webp",  "addons/Eyes/eyes_8.webp",
        "addons/Eyes/eyes_9.webp",  "addons/Eyes/eyes_10.webp", "addons/Eyes/eyes_11.webp", "addons/Eyes/eyes_12.webp",
        "addons/Eyes/eyes_13.webp", "addons/Eyes/eyes_14.webp", "addons/Eyes/eyes_15.webp", "addons/Eyes/eyes_16.webp"
    )),

    AddonPackInfo(R.drawable.ic_stick_pack_lips, R.string.Lips, PaymentType.MONEY, arrayOf(
        "addons/Lips/lips_1.webp",  "addons/Lips/lips_2.webp",  "addons/Lips/lips_3.webp",  "addons/Lips/lips_4.webp",
        "addons/Lips/lips_5.webp",  "addons/Lips/lips_6.webp",  "addons/Lips/lips_7.webp",  "addons/Lips/lips_8.webp",
        "addons/Lips/lips_9.webp",  "addons/Lips/lips_10.webp", "addons/Lips/lips_11.webp", "addons/Lips/lips_12.webp",
        "addons/Lips/lips_13.webp", "addons/Lips/lips_14.webp", "addons/Lips/lips_15.webp", "addons/Lips/lips_16.webp",
        "addons/Lips/lips_17.webp", "addons/Lips/lips_18.webp", "addons/Lips/lips_19.webp", "addons/Lips/lips_20.webp",
        "addons/Lips/lips_21.webp", "addons/Lips/lips_22.webp"
    )),

    AddonPackInfo(R.drawable.ic_stick_pack_frames, R.string.Frames, PaymentType.FREE, arrayOf(
        "addons/Frames/frame_1.webp",  "addons/Frames/frame_2.webp",  "addons/Frames/frame_3.webp", "addons/Frames/frame_4.webp",
        "addons/Frames/frame_5.webp",  "addons/Frames/frame_6.webp",  "addons/Frames/frame_7.webp", "addons/Frames/frame_8.webp",
        "addons/Frames/frame_9.webp",  "addons/Frames/frame_10.webp"
    )),
    AddonPackInfo(R.drawable.ic_stick_pack_gestures, R.string.Gestures, PaymentType.MONEY, arrayOf(
        "addons/Gestures/gestures_1.webp", "addons/Gestures/gestures_2.webp", "addons/Gestures/gestures_3.webp",
        "addons/Gestures/gestures_4.webp", "addons/Gestures/gestures_5.webp", "addons/Gestures/gestures_6.webp",
        "addons/Gestures/gestures_7.webp", "addons/Gestures/gestures_8.webp", "addons/Gestures/gestures_9.webp",
        "addons/Gestures/gestures_10.webp"
    )),
    AddonPackInfo(R.drawable.ic_stick_pack_hippie, R.string.Hippie, PaymentType.FREE, arrayOf(
        "addons/Hippie/hippie_1.webp", "addons/Hippie/hippie_2.webp", "addons/Hippie/hippie_3.webp",
        "addons/Hippie/hippie_4.webp", "addons/Hippie/hippie_5.webp", "addons/Hippie/hippie_6.webp",
        "addons/Hippie/hippie_7.webp", "addons/Hippie/hippie_8.webp", "addons/Hippie/hippie_9.webp",
        "addons/Hippie/hippie_10.webp"
    )),

)

/**
 * This is the free half of the new-year pair. It is added with new_year_paid from December 18 to
 * January 5.
 */
val new_year_free = AddonPackInfo(R.drawable.ic_stick_pack_new_year_free, R.string.NY_Cheer, PaymentType.FREE, arrayOf(
    "addons/NY_Cheer/ny_cheer_1.webp", "addons/NY_Cheer/ny_cheer_2.webp",
    "addons/NY_Cheer/ny_cheer_3.webp", "addons/NY_Cheer/ny_cheer_4.webp",
    "addons/NY_Cheer/ny_cheer_5.webp", "addons/NY_Cheer/ny_cheer_6.webp",
    "addons/NY_Cheer/ny_cheer_7.webp", "addons/NY_Cheer/ny_cheer_8.webp",
    "addons/NY_Cheer/ny_cheer_9.webp", "addons/NY_Cheer/ny_cheer_10.webp"
))

/**
 * This is the paid twin of new_year_free. It is always added right after it, so the free pack
 * comes first.
 */
val new_year_paid = AddonPackInfo(R.drawable.ic_stick_pack_new_year_paid, R.string.New_Year, PaymentType.MONEY, arrayOf(
    "addons/New_Year/new_year_1.png", "addons/New_Year/new_year_2.png",
    "addons/New_Year/new_year_3.png", "addons/New_Year/new_year_4.png",
    "addons/New_Year/new_year_5.png", "addons/New_Year/new_year_6.png",
    "addons/New_Year/new_year_7.png", "addons/New_Year/new_year_8.png",
    "addons/New_Year/new_year_9.png", "addons/New_Year/new_year_10.png",
    "addons/New_Year/new_year_11.png"
))

/**
 * This pack is added with winter_paid from December 15 to March 10, with all of January and
 * February included.
 */
val winter_free = AddonPackInfo(R.drawable.ic_stick_pack_winter_free, R.string.Snowtime, PaymentType.FREE, arrayOf(
    "addons/Snowtime/snowtime_1.png", "addons/Snowtime/snowtime_2.png",
    "addons/Snowtime/snowtime_3.png", "addons/Snowtime/snowtime_4.png",
    "addons/Snowtime/snowtime_5.png", "addons/Snowtime/snowtime_6.png",
    "addons/Snowtime/snowtime_7.png"
))

/**
 * This is the paid winter pack, added right after winter_free in the same date window.
 */
val winter_paid = AddonPackInfo(R.drawable.ic_stick_pack_winter_paid, R.string.Winter, PaymentType.MONEY, arrayOf(
    "addons/Winter/winter_1.png", "addons/Winter/winter_2.png",
    "addons/Winter/winter_3.png", "addons/Winter/winter_4.png",
    "addons/Winter/winter_5.png", "addons/Winter/winter_6.png",
    "addons/Winter/winter_7.png"
))

/**
 * The date window for this pack depends on the default language; see the christmas branch in
 * makeAddonsPacksList.
 */
val christmas_free = AddonPackInfo(R.drawable.ic_stick_pack_christmas_free, R.string.Xmas_Joy, PaymentType.FREE, arrayOf(
    "addons/Xmas_Joy/xmas_joy_1.png", "addons/Xmas_Joy/xmas_joy_2.png",
    "addons/Xmas_Joy/xmas_joy_3.png", "addons/Xmas_Joy/xmas_joy_4.png",
    "addons/Xmas_Joy/xmas_joy_5.png", "addons/Xmas_Joy/xmas_joy_6.png",
    "addons/Xmas_Joy/xmas_joy_7.png", "addons/Xmas_Joy/xmas_joy_8.png",
    "addons/Xmas_Joy/xmas_joy_9.png", "addons/Xmas_Joy/xmas_joy_10.png"
))

/**
 * This paid pack is added right after christmas_free under the same language-dependent window.
 */
val christmas_paid = AddonPackInfo(R.drawable.ic_stick_pack_christmas_paid, R.string.Merry_Xmas, PaymentType.MONEY, arrayOf(
    "addons/Merry_Xmas/merry_xmas_1.png", "addons/Merry_Xmas/merry_xmas_2.png",
    "addons/Merry_Xmas/merry_xmas_3.png", "addons/Merry_Xmas/merry_xmas_4.png",
    "addons/Merry_Xmas/merry_xmas_5.png", "addons/Merry_Xmas/merry_xmas_6.png",
    "addons/Merry_Xmas/merry_xmas_7.png", "addons/Merry_Xmas/merry_xmas_8.png",
    "addons/Merry_Xmas/merry_xmas_9.png", "addons/Merry_Xmas/merry_xmas_10.png"
))


/**
 * This pack reuses the pumpkin icon that shapes_hw also uses. It is shown from October 15 to
 * November 3 together with halloween_paid.
 */
val halloween_free = AddonPackInfo(R.drawable.ic_stick_pack_halloween_pumpkin, R.string.Spooktober, PaymentType.FREE, arrayOf(
    "addons/Spooktober/spooktober_1.png", "addons/Spooktober/spooktober_2.png",
    "addons/Spooktober/spooktober_3.png", "addons/Spooktober/spooktober_4.png",
    "addons/Spooktober/spooktober_5.png", "addons/Spooktober/spooktober_6.png",
    "addons/Spooktober/spooktober_7.png", "addons/Spooktober/spooktober_8.png",
    "addons/Spooktober/spooktober_9.png", "addons/Spooktober/spooktober_10.png",
    "addons/Spooktober/spooktober_11.png", "addons/Spooktober/spooktober_12.png"
))

/**
 * This pack reuses the ghost icon from shapes_hw and is always added right after halloween_free.
 */
val halloween_paid = AddonPackInfo(R.drawable.ic_stick_pack_halloween_ghost, R.string.Halloween, PaymentType.MONEY, arrayOf(
    "addons/Halloween/halloween_1.webp",  "addons/Halloween/halloween_2.webp", "addons/Halloween/halloween_3.webp",
    "addons/Halloween/halloween_4.webp",  "addons/Halloween/halloween_5.webp", "addons/Halloween/halloween_6.webp",
    "addons/Halloween/halloween_7.webp",  "addons/Halloween/halloween_8.webp", "addons/Halloween/halloween_9.webp",
    "addons/Halloween/halloween_10.webp", "addons/Halloween/halloween_11.webp", "addons/Halloween/halloween_12.webp",
    "addons/Halloween/halloween_13.webp", "addons/Halloween/halloween_14.webp", "addons/Halloween/halloween_15.webp",
    "addons/Halloween/halloween_16.webp", "addons/Halloween/halloween_17.webp", "addons/Halloween/halloween_18.webp"
))


/**
 * The result holds the seasonal pairs in a fixed order (new year, winter, christmas, halloween),
 * then all of addonsPacks. Windows overlap, so several pairs can appear at once. On December 20
 * with a non-ru language, the new-year, winter and christmas checks all pass, which gives 6
 * seasonal packs plus 17, or 23 entries. On October 20, the list is halloween_free, halloween_paid
 * and then the 17 packs.
 */
fun makeAddonsPacksList(): LinkedList<AddonPackInfo> {
    // A fresh list is built on each call, so callers may change it freely, but its elements are
    // the shared AddonPackInfo objects.
    val list = LinkedList<AddonPackInfo>()

    // Показываем стикер-паки с учетом сезона
    val calendar = Calendar.getInstance() ?: return list

    // new_year
    if ((calendar.get(Calendar.MONTH) == 11 && calendar.get(Calendar.DAY_OF_MONTH) >= 18)
        || (calendar.get(Calendar.MONTH) == 0 && calendar.get(Calendar.DAY_OF_MONTH) <= 5)) {
        // Calendar.MONTH is zero-based, so 11 is December and 0 is January. This branch covers
        // December 18 through January 5.
        list.add(new_year_free)
        list.add(new_year_paid)
    }

    // winter
    if ((calendar.get(Calendar.MONTH) == 11 && calendar.get(Calendar.DAY_OF_MONTH) >= 15)
        || (calendar.get(Calendar.MONTH) in 0..1)
        || (calendar.get(Calendar.MONTH) == 2 && calendar.get(Calendar.DAY_OF_MONTH) <= 10)) {
        // Month 2 is March, so this window runs from December 15 to March 10. The check "in 0..1"
        // covers every day of January and February.
        list.add(winter_free)
        list.add(winter_paid)
    }

    // christmas
    if (Locale.getDefault().language == Locale("ru").language) {
        // Only the language code is compared, so any ru region takes this branch. Here the window
        // spans the year end, from December 22 to January 9.
        if ((calendar.get(Calendar.MONTH) == 11 && calendar.get(Calendar.DAY_OF_MONTH) >= 22)
            || (calendar.get(Calendar.MONTH) == 0 && calendar.get(Calendar.DAY_OF_MONTH) <= 9)) {
            // Adding free before paid keeps the same pairing order used by every seasonal branch.
            list.add(christmas_free)
            list.add(christmas_paid)
        }
    } else {
        // For every other language, the window stays within December, from the 13th to the 28th,
        // both ends included. On January 3, a non-ru list therefore has 4 seasonal packs, while a
        // ru list has 6.
        if (calendar.get(Calendar.MONTH) == 11 && calendar.get(Calendar.DAY_OF_MONTH) in 13..28) {
            list.add(christmas_free)
            list.add(christmas_paid)
        }
    }

    // halloween
    if ((calendar.get(Calendar.MONTH) == 9 && calendar.get(Calendar.DAY_OF_MONTH) >= 15)
        || (calendar.get(Calendar.MONTH) == 10 && calendar.get(Calendar.DAY_OF_MONTH) <= 3)) {
        // Month 9 is October and 10 is November, so the window runs from October 15 to November 3.
        list.add(halloween_free)
        list.add(halloween_paid)
    }

    // The fixed packs are appended last, so seasonal packs always come before them.
    list.addAll(addonsPacks)

    return list
}

/**
 * The result holds shapes_ny and shapes_hw when their dates match, then all 24 entries of shapes.
 * On January 20 that gives 10 + 24 = 34 entries, and on October 20 it gives 5 + 24 = 29.
 */
fun makeShapesList(): LinkedList<ShapeInfo> {
    // If the calendar lookup below yields null, this empty list is returned before shapes is added
    // or remapped.
    val list = LinkedList<ShapeInfo>()

    // Показываем фигуры ПО с учетом сезона
    val calendar = Calendar.getInstance() ?: return list

    // new_year
    if ((calendar.get(Calendar.MONTH) == 11 && calendar.get(Calendar.DAY_OF_MONTH) >= 18)
        || ( calendar.get(Calendar.MONTH) == 0 ) ) {
        // Unlike the new-year addon window, this one covers the whole of January.
        list.addAll(shapes_ny)
    }

    // halloween
    if ((calendar.get(Calendar.MONTH) == 9 && calendar.get(Calendar.DAY_OF_MONTH) >= 15)
        || (calendar.get(Calendar.MONTH) == 10 && calendar.get(Calendar.DAY_OF_MONTH) <= 3)) {
        // This uses the same October 15 to November 3 window as the halloween addon packs.
        list.addAll(shapes_hw)
    }

    // The unlock map is read on every call, so remote config values loaded later change the result
    // of later calls.
    val unlock = RConfigManager.getUnlockContent()
    // Comparing with true makes a missing key, a null or a non-Boolean value count as false.
    val showInstagram = unlock["instagram"] == true
    val showTikTok = unlock["tik_tok"] == true

    // Only entries whose current type is TIK_TOK are examined. The new type is written into the
    // shared shapes entries, so an entry moved to INSTAGRAM or MONEY is not matched here again.
    for (value in shapes) {
        if (value.paymentType == PaymentType.TIK_TOK) {
            // With only the tik_tok flag on, the entry keeps TIK_TOK. With only instagram on, it
            // becomes INSTAGRAM. When both flags are on or both are off, it becomes MONEY, so
            // {instagram=true, tik_tok=true} turns Splash and Leaf into paid shapes.
            if (showTikTok && !showInstagram) {
                value.paymentType = PaymentType.TIK_TOK
            } else if (showInstagram && !showTikTok) {
                value.paymentType = PaymentType.INSTAGRAM
            } else {
                value.paymentType = PaymentType.MONEY
            }
        }
    }

    // The fixed shapes are added after the remapping, so the returned list already carries the
    // updated payment types.
    list.addAll(shapes)

    return list
}

/**
 * These are seven image and text pairs, kept in display order. The drawable and string on one line
 * belong together.
 */
val ss_5_scroll_content = arrayOf(
    SS5ScrolInfo(R.drawable.ss_5_img_scroll_1, R.string.ss_5_scroll_text_1),
    SS5ScrolInfo(R.drawable.ss_5_img_scroll_2, R.string.ss_5_scroll_text_2),
    SS5ScrolInfo(R.drawable.ss_5_img_scroll_3, R.string.ss_5_scroll_text_3),
    SS5ScrolInfo(R.drawable.ss_5_img_scroll_4, R.string.ss_5_scroll_text_4),
    SS5ScrolInfo(R.drawable.ss_5_img_scroll_5, R.string.ss_5_scroll_text_5),
    SS5ScrolInfo(R.drawable.ss_5_img_scroll_6, R.string.ss_5_scroll_text_6),
    SS5ScrolInfo(R.drawable.ss_5_img_scroll_7, R.string.ss_5_scroll_text_7)
)
