/*
 * A Realm-stored record keyed uniquely by path, with a nullable checksum.
 */
package com.pellano.besticky.database.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class PathInfo : RealmObject() {
    @PrimaryKey
    var path: String? = null
    var checksum: String? = null
}
