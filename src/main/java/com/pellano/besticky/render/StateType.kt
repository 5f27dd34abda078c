/*
 * Enumerates status values: undefined, in process, success, no face found, error.
 */
package com.pellano.besticky.render

enum class StateType {
    UNDEFINED, IN_PROCESS, SUCCESS, ERROR_NO_FACE, ERROR;
}
