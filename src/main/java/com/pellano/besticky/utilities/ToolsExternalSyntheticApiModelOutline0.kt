/*
 * Empty internal class declaring no fields or methods.
 */
package com.pellano.besticky.utilities

internal class ToolsExternalSyntheticApiModelOutline0 {
}
