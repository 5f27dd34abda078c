/*
 * Realm-persisted composition layer holding a z-order value, an image source with an affine
 * transform, optional text and face-pose snapping, and a mask target kept both as an id string and
 * as a linked Layer.
 */
package com.pellano.besticky.database.data;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Layer extends RealmObject {
    public int zIndex;
    //properties below used for images/stickers, background, etc
    public String source;
    public RealmList<Float> affineTransform;

    //properties below used for properties for text
    public Text text;
    public FacePose faceSnap;

    public String maskToLayerId;

    public Layer maskTo;

    public String realmGet$source() {
        return source;
    }

    public RealmList<Float> realmGet$affineTransform() {
        return affineTransform;
    }

    public FacePose realmGet$faceSnap() {
        return faceSnap;
    }

    public String realmGet$maskToLayerId() {
        return maskToLayerId;
    }
}
