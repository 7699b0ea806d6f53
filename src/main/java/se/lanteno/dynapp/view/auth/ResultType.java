/*
 * Forms a backend result can be requested in; the list screen asks for STRING.
 */
package se.lanteno.dynapp.view.auth;

public enum ResultType {
    RAW,
    STRING
}
