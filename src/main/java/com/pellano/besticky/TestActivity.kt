/*
 * Declares a public top-level request code constant for use across the module.
 */
package com.pellano.besticky

const val REQUEST_CODE = 11111
