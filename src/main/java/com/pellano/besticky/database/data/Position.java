/*
 * Realm-persisted 2D point of two floats; the no-argument constructor, which Realm object classes
 * need, starts at (0, 0), and set replaces both coordinates in one call.
 */
package com.pellano.besticky.database.data;

import io.realm.RealmObject;

public class Position extends RealmObject {
    public float x;
    public float y;

    public Position() {
        this.x = 0;
        this.y = 0;
    }
    public Position(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float realmGet$x() {
        return x;
    }

    public float realmGet$y() {
        return y;
    }
}
