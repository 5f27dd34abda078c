/*
 * Stand-in for Realm Java (io.realm), not the real library. The real one needs its native core, which
 * is built only for Android CPUs, and its Gradle bytecode transformer, because the app reads and writes
 * public model fields directly. Here a store is kept in memory and its objects are the plain model
 * instances, so those field reads and writes just work. Only the members the app calls are here.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmConfiguration {
    final String name;
    final long schemaVersion;
    final List<Object> modules;
    final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        name = builder.name;
        schemaVersion = builder.schemaVersion;
        modules = builder.modules;
        migration = builder.migration;
    }

    public static class Builder {
        private String name = "default.realm";
        private long schemaVersion;
        private final List<Object> modules = new ArrayList<>();
        private RealmMigration migration;

        public Builder name(String filename) {
            name = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder addModule(Object module) {
            modules.add(module);
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
