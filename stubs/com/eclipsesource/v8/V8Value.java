/*
 * Stand-in for J2V8's com.eclipsesource.v8.V8Value (com.eclipsesource.j2v8), whose served builds
 * are native; the values live in Mozilla Rhino instead of V8.
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

/**
 * A handle on a JavaScript value of a runtime. Also turns values between Rhino and Java.
 */
public abstract class V8Value {

    /** Type of a value that is a JavaScript array. */
    public static final int V8_ARRAY = 5;
    /** Type of a value that is a JavaScript object (not an array or a function). */
    public static final int V8_OBJECT = 6;
    /** Type of any other value. */
    static final int OTHER = 0;

    /** The runtime the value belongs to; for the runtime itself, itself. */
    protected V8 runtime;

    /**
     * Drops the handle. Rhino's values are garbage collected, so nothing else is freed.
     */
    public void release() {
        runtime = null;
    }

    static Context enter() {
        Context cx = Context.enter();
        // Interpreted mode: Android cannot load the classes Rhino would generate.
        cx.setOptimizationLevel(-1);
        return cx;
    }

    static void exit() {
        Context.exit();
    }

    static int typeOf(Object value) {
        if (value instanceof NativeArray) {
            return V8_ARRAY;
        }
        if (value instanceof Scriptable && !(value instanceof Function)) {
            return V8_OBJECT;
        }
        return OTHER;
    }

    /**
     * A Rhino value as J2V8 hands it to Java: whole numbers as Integer, other numbers as Double,
     * strings, booleans, and handles for arrays, functions and objects. Undefined becomes null.
     */
    static Object toJava(V8 runtime, Object value) {
        if (value == null || value == Scriptable.NOT_FOUND || value == Context.getUndefinedValue()) {
            return null;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE
                    && !(d == 0 && 1 / d < 0)) {
                return Integer.valueOf((int) d);
            }
            return Double.valueOf(d);
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof NativeArray) {
            return new V8Array(runtime, (NativeArray) value);
        }
        if (value instanceof Function) {
            return new V8Function(runtime, (Function) value);
        }
        if (value instanceof Scriptable) {
            return new V8Object(runtime, (Scriptable) value);
        }
        return value;
    }

    /** A Java value or handle as Rhino keeps it. */
    static Object toJs(Object value) {
        if (value instanceof V8Object) {
            return ((V8Object) value).object;
        }
        return value;
    }
}
