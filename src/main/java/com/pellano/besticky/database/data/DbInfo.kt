/*
 * A Realm-stored record holding a nullable locale and checksum.
 */
package com.pellano.besticky.database.data

import io.realm.RealmObject

open class DbInfo : RealmObject() {
    var locale: String? = null
    var checksum: String? = null
}
