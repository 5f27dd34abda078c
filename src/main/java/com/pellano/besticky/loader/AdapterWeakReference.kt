/*
 * Weakly holds an adapter with the item position and pack checksum to notify after a download.
 */
package com.pellano.besticky.loader

import java.lang.ref.WeakReference

class AdapterWeakReference<M>(reference: M?, val position: Int, val packChecksum: String) :
    WeakReference<M>(reference)
