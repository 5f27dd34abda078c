/*
 * Stand-in for Realm Java (io.realm), not the real library. The real one needs its native core, which
 * is built only for Android CPUs, and its Gradle bytecode transformer, because the app reads and writes
 * public model fields directly. Here a store is kept in memory and its objects are the plain model
 * instances, so those field reads and writes just work. Only the members the app calls are here.
 */
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Conditions are joined by AND unless or() comes between them, and AND binds tighter, as in Realm:
 * a.or().b.c means a OR (b AND c). not() negates the next condition or group.
 */
public class RealmQuery<E> {
    private final RealmStore store;
    private final Supplier<List<E>> base;
    private final Deque<Group> groups = new ArrayDeque<>();
    private boolean not;
    private Comparator<E> order;

    RealmQuery(RealmStore store, Supplier<List<E>> base) {
        this.store = store;
        this.base = base;
        groups.push(new Group(false));
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(obj -> RealmStore.compare(RealmStore.get(obj, fieldName), value) == 0);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(obj -> RealmStore.compare(RealmStore.get(obj, fieldName), value) == 0);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(obj -> RealmStore.compare(RealmStore.get(obj, fieldName), value) == 0);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(obj -> RealmStore.compare(RealmStore.get(obj, fieldName), value) == 0);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(obj -> RealmStore.compare(RealmStore.get(obj, fieldName), value) != 0);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(obj -> RealmStore.compare(RealmStore.get(obj, fieldName), value) != 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return add(obj -> RealmStore.compare(RealmStore.get(obj, fieldName), value) <= 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return add(obj -> RealmStore.compare(RealmStore.get(obj, fieldName), value) > 0);
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return add(obj -> {
            Object field = RealmStore.get(obj, fieldName);
            return field != null && ((String) field).contains(value);
        });
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        Set<String> set = new HashSet<>(Arrays.asList(values));
        return add(obj -> set.contains(RealmStore.get(obj, fieldName)));
    }

    public RealmQuery<E> not() {
        not = true;
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group(not));
        not = false;
        return this;
    }

    public RealmQuery<E> endGroup() {
        Group group = groups.pop();
        return add(group::test);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Comparator<E> next = RealmStore.order(fieldName, sortOrder);
        order = order == null ? next : order.thenComparing(next);
        return this;
    }

    public RealmResults<E> findAll() {
        Group where = groups.getLast();
        Comparator<E> sortOrder = order;
        return new RealmResults<>(store, () -> {
            List<E> found = new ArrayList<>();
            for (E obj : base.get()) {
                if (where.test(obj)) {
                    found.add(obj);
                }
            }
            if (sortOrder != null) {
                found.sort(sortOrder);
            }
            return found;
        });
    }

    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> alternatives = groups.peek().alternatives;
        alternatives.get(alternatives.size() - 1).add(not ? condition.negate() : condition);
        not = false;
        return this;
    }

    /**
     * Alternatives joined by OR, each a list of conditions joined by AND.
     */
    private static final class Group {
        final boolean negated;
        final List<List<Predicate<Object>>> alternatives = new ArrayList<>();

        Group(boolean negated) {
            this.negated = negated;
            alternatives.add(new ArrayList<>());
        }

        boolean test(Object obj) {
            for (List<Predicate<Object>> conditions : alternatives) {
                if (conditions.stream().allMatch(condition -> condition.test(obj))) {
                    return !negated;
                }
            }
            return negated;
        }
    }
}
