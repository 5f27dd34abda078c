/*
 * Result passed to NeuralNetworkManager.Callback: the cut-out bitmap plus a face pose that may be
 * null.
 */
package com.pellano.besticky.neural_network;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.pellano.besticky.database.data.FacePose;

public class NnImage {
    public final Bitmap image;
    @Nullable
    public final FacePose facePose;

    public NnImage(Bitmap head, @Nullable FacePose facePose) {
        this.image = head;
        this.facePose = facePose;
    }
}
