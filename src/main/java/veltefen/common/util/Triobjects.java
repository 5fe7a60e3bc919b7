/*
 * Keeps Triobject values in a FixedList under keys, so an entry can be found by key or, when an
 * Integer is passed, by position. The Add overloads that take loose values build a Triobject, tag
 * it with the key and store it, while Update removes an existing key before adding. Iteration,
 * Values and opt all read the store's value list.
 */
package veltefen.common.util;

import veltefen.common.FixedList;
import veltefen.common.Func;

import java.util.ArrayList;
import java.util.Iterator;

public class Triobjects implements Iterable<Triobject> {
    private FixedList store = new FixedList();

    //添加指定的三元组对象。
    public Triobject Add(Object key, Object x) {
        // Passes on with y and z set to null and returns the newly created Triobject.
        return Add(key, x, null);
    }

    /**
     * 添加指定的三元组对象。
     */
    public void Add(Object key, Triobject x) {
        // The object is stored as given, and its tag is not set to the key, unlike the overloads
        // that build the object.
        store.add(key, x);
    }

    /**
     * 添加指定的三元组对象。
     */
    public Triobject Add(Object key, Object x, Object y) {
        return Add(key, x, y, null);
    }

    /**
     * 添加指定的三元组对象。
     */
    public Triobject Add(Object key, Object x, Object y, Object z) {
        Triobject tri = new Triobject(x, y, z);
        // The key is stored twice: as the store key and as the object's tag.
        tri.setTag(key);
        store.add(key, tri);
        return tri;
    }

    public void Add(Triobject value) {
        // The key is taken from the object's own first value, not from its tag.
        store.add(value.First(), value);
    }

    /**
     * 更新指定的三元组对象：已存在则先移除，再添加。
     */
    public Triobject Update(Object key, Object x, Object y) {
        // The entry is removed and rebuilt, not changed in place, so a Triobject returned earlier
        // for this key is no longer the stored one, and the rebuilt one has a null third value.
        if (store.ContainsKey(key)) {
            store.RemoveKey(key);
        }
        return Add(key, x, y);
    }

    public boolean ContainsKey(Object key) {
        return store.ContainsKey(key);
    }

    /**
     * 返回指定索引或 Key 对应的键。
     */
    public Object GetKey(Object key) {
        // An Integer argument is always read as a position and anything else as a key, so an
        // Integer-valued key cannot be looked up by key here; GetKey(2) asks the store for the key
        // at position 2.
        return key instanceof Integer
                ? store.GetKey(Func.ConvertInt(key))
                : store.GetKey(key);
    }

    /**
     * 返回指定 Key 或索引的三元对象。
     */
    public Triobject GetByKey(Object key) {
        // Uses the same Integer-as-position rule as GetKey and casts whatever the store returns to
        // Triobject.
        return key instanceof Integer
                ? (Triobject) store.opt(Func.ConvertInt(key))
                : (Triobject) store.get(key);
    }

    //通过Key属性，获取 第一对象 的值,返回对象类型。
    public Object GetFirst(Object key) {
        // Goes through GetByKey, so an Integer argument picks the entry by position here too.
        return GetByKey(key).First();
    }

    //通过Key属性，获取 第二对象 的值,返回对象类型。
    public Object GetSecond(Object key) {
        return GetByKey(key).Second();
    }

    //通过Key属性，获取 第三对象 的值,返回对象类型。
    public Object GetThird(Object key) {
        return GetByKey(key).Third();
    }

    /**
     * 获取 三元组对象数。
     */
    public int Count() {
        return store.Count();
    }

    public Triobject opt(int index) {
        // Indexes the value list directly, while GetByKey uses the store's own opt.
        return (Triobject) store.Values().get(index);
    }

    public ArrayList Keys() {
        return store.Keys();
    }

    public ArrayList Values() {
        return store.Values();
    }

    public FixedList FixedList() {
        return store;
    }

    /**
     * Replaces the store outright; Clone uses this to attach the copied store.
     */
    public void setFixedList(FixedList value) {
        store = value;
    }

    /**
     * 清除所有的内部 Triobject 对象。
     */
    public void Clear() {
        store.Clear();
    }

    //从此 有序列表 创建副本。
    public Triobjects Clone() {
        Triobjects tri = new Triobjects();
        // The new wrapper gets the store's Clone rather than sharing this store.
        tri.setFixedList(store.Clone());
        return tri;
    }

    @Override
    public Iterator<Triobject> iterator() {
        return store.Values().iterator();
    }
}
