/*
 * Lifecycle of one template's content load, tracked per sticker id.
 */
package com.pellano.besticky.loader

enum class State {
    UNDEFINED, STARTED, PROCESS, FINISHED, ERROR;
}
