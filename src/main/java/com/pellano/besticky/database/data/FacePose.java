/*
 * Realm-persisted record of a face's left eye, right eye and mouth positions plus a crop-to-face
 * flag that defaults to false; the eye points are read and written through the realmGet$ and
 * realmSet$ accessors.
 */
package com.pellano.besticky.database.data;

import io.realm.RealmObject;

public class FacePose extends RealmObject {
    public Position leftEye;
    public Position mouth;
    public Position rightEye;
    public boolean cropToFace = false;

    public Position realmGet$leftEye() {
        return leftEye;
    }

    public Position realmGet$rightEye() {
        return rightEye;
    }

    public void realmSet$leftEye(Position leftEye) {
        this.leftEye = leftEye;
    }

    public void realmSet$rightEye(Position rightEye) {
        this.rightEye = rightEye;
    }
}
