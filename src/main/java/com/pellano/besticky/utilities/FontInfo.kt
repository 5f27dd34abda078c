package com.pellano.besticky.utilities

/**
 * A text font: the name shown to the user and the font file's path in assets.
 */
class FontInfo(val name: String, val path: String)
