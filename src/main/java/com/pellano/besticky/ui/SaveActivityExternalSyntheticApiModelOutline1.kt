/*
 * Declares an empty internal class with no members in this package.
 */
package com.pellano.besticky.ui

internal class SaveActivityExternalSyntheticApiModelOutline1
