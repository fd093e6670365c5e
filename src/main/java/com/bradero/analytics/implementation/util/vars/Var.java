/*
 * Holds a named setting as a string plus cached int and float forms, so reads of numbers and
 * booleans need no parsing. The setters update the string and the caches together, and the value
 * given at construction is kept as the default that isDefaultValue compares against. Booleans are
 * stored as the integer 1 or 0.
 */
package com.bradero.analytics.implementation.util.vars;

import com.bradero.analytics.implementation.util.StringUtils;

import java.util.Objects;

/**
 * A generic variable abstraction that supports caching for internal or external use.
 * The default value exists so that serializers can skip saving data that simply has the default value.
 */
public class Var {

    private String name;
    private Type type;
    private String value;
    private String defaultValue;
    /**
     * Numeric caches of value, refreshed by every setter except setValue on a String-typed
     * variable, where they keep their previous numbers.
     */
    private int intValue;
    private float floatValue;

    public Var(String name, String defaultValue) {
        this(name, defaultValue, Type.String);
    }

    public Var(String name, int defaultValue) {
        this(name, Integer.toString(defaultValue), Type.Integer);
    }

    public Var(String name, float defaultValue) {
        this(name, Float.toString(defaultValue), Type.Float);
    }

    public Var(String name, boolean defaultValue) {
        // Delegates to the int constructor, so a boolean variable has type Integer and default "1"
        // or "0".
        this(name, defaultValue ? 1 : 0);
    }

    protected Var(String name, String defaultValue, Type type) {
        Objects.requireNonNull(name, "'name' is null");
        Objects.requireNonNull(type, "'type' is null");
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        // Runs the default through setValue so the numeric caches start in step with it.
        setValue(defaultValue);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((defaultValue == null) ? 0 : defaultValue.hashCode());
        result = prime * result + Float.floatToIntBits(floatValue);
        result = prime * result + intValue;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Every field, including the derived caches, takes part in equality, so two variables
        // match only if name, type, default and current value all agree.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Var other = (Var) obj;
        if (defaultValue == null) {
            if (other.defaultValue != null)
                return false;
        } else if (!defaultValue.equals(other.defaultValue))
            return false;
        if (Float.floatToIntBits(floatValue) != Float.floatToIntBits(other.floatValue))
            return false;
        if (intValue != other.intValue)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (type != other.type)
            return false;
        if (value == null) {
            if (other.value != null)
                return false;
        } else if (!value.equals(other.value))
            return false;
        return true;
    }

    /** An arbitrary string name that can uniquely identify the corresponding variable */
    public String getName() {
        return name;
    }

    /** The value that should be used by default and compared to in order to determine if the default value is set */
    public String getDefaultValue() {
        return defaultValue;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;

        // Only numeric types parse the text; the int is the float truncated toward zero, so "2.7"
        // gives 2.7f and 2, and "-2.7" gives -2.
        if (!type.equals(Type.String)) {
            floatValue = StringUtils.tryParseFloat(value);
            intValue = (int) floatValue;
        }

        // INFO:: No need to cache bool, it's just 'int != 0'
    }

    public int getIntValue() {
        return intValue;
    }

    public void setIntValue(int value) {
        // Writes the string form directly, so setIntValue(5) stores "5" with caches 5 and 5.0 and
        // skips parsing.
        this.value = Integer.toString(value);
        intValue = value;
        floatValue = value;
    }

    public float getFloatValue() {
        return floatValue;
    }

    public void setFloatValue(float value) {
        // Float.toString formats the text, so 1.5f stores "1.5" and int 1; an integer default such
        // as "3" is not matched by setFloatValue(3f), which stores "3.0".
        this.value = Float.toString(value);
        intValue = (int) value;
        floatValue = value;
    }

    public boolean getBoolValue() {
        return intValue != 0;
    }

    public void setBoolValue(boolean value) {
        setIntValue(value ? 1 : 0);
    }

    /**
     * Compares the stored strings only, treating two nulls as equal; the numeric caches play no
     * part.
     */
    public boolean isDefaultValue() {
        return (value != null && value.equals(defaultValue)) ||
                (value == null && defaultValue == null);
    }

    protected enum Type {
        String,
        Integer,
        Float
    }

}
