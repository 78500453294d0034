/*
 * Abstract data entity whose subclasses must implement save, load and delete, each returning a
 * boolean.
 */
package com.zalvinia.sarah.data;

public abstract class AbstractEntity extends Data {
    public abstract boolean save();
    public abstract boolean load();
    public abstract boolean delete();
}
