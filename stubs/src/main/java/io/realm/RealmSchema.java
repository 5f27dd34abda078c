/*
 * Stand-in for Realm Java (io.realm), not the real library. The real one needs its native core, which
 * is built only for Android CPUs, and its Gradle bytecode transformer, because the app reads and writes
 * public model fields directly. Here a store is kept in memory and its objects are the plain model
 * instances, so those field reads and writes just work. Only the members the app calls are here.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.realm.annotations.RealmModule;

/**
 * Class names to field names and types, seeded from the classes of the configuration's modules.
 */
public class RealmSchema {
    private final RealmStore store;
    private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

    RealmSchema(RealmStore store, List<Object> modules) {
        this.store = store;
        for (Object module : modules) {
            for (Class<?> clazz : module.getClass().getAnnotation(RealmModule.class).classes()) {
                RealmObjectSchema objectSchema = new RealmObjectSchema(store, clazz.getSimpleName());
                for (Field field : RealmStore.fields(clazz).values()) {
                    objectSchema.fields.put(field.getName(), field.getType());
                }
                classes.put(objectSchema.className, objectSchema);
            }
        }
    }

    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    public RealmObjectSchema create(String className) {
        if (classes.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema objectSchema = new RealmObjectSchema(store, className);
        classes.put(className, objectSchema);
        return objectSchema;
    }

    public RealmObjectSchema createWithPrimaryKeyField(String className, String primaryKeyFieldName,
            Class<?> fieldType, FieldAttribute... attributes) {
        return create(className).addField(primaryKeyFieldName, fieldType, attributes);
    }
}
