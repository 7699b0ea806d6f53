/*
 * Stand-in for J2V8's com.eclipsesource.v8.V8 (com.eclipsesource.j2v8), whose served builds are
 * native (Android ABIs or Linux x86 only). This runtime hands the work on to Mozilla Rhino
 * (org.mozilla:rhino), a JavaScript engine in plain Java.
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;

/**
 * A JavaScript runtime: a global scope with the standard objects, in which scripts run. It is
 * itself the global object.
 */
public class V8 extends V8Object {

    private V8() {
        super(null, null);
        this.runtime = this;
        Context cx = enter();
        try {
            this.object = cx.initStandardObjects();
        } finally {
            exit();
        }
    }

    public static V8 createV8Runtime() {
        return new V8();
    }

    /** Runs a script in the global scope, dropping its result. */
    public void executeVoidScript(String script) {
        Context cx = enter();
        try {
            cx.evaluateString(object, script, "script", 1, null);
        } finally {
            exit();
        }
    }
}
