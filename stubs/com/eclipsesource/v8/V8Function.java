/*
 * Stand-in for J2V8's com.eclipsesource.v8.V8Function (com.eclipsesource.j2v8), whose served
 * builds are native; the function is a Mozilla Rhino Function.
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * A JavaScript function of a runtime that Java can call.
 */
public class V8Function extends V8Object {

    V8Function(V8 runtime, Function function) {
        super(runtime, function);
    }

    /**
     * Calls the function with the array's values as arguments; a null receiver calls it on the
     * global object. Returns the result as {@link V8Object#get(String)} does.
     */
    public Object call(V8Object receiver, V8Array parameters) {
        Scriptable scope = runtime.object;
        Scriptable thisObj = receiver == null ? scope : receiver.object;
        Object[] args = parameters == null ? new Object[0] : parameters.toArgs();
        Context cx = enter();
        try {
            return toJava(runtime, ((Function) object).call(cx, scope, thisObj, args));
        } finally {
            exit();
        }
    }
}
