/*
 * Concrete event bus that keeps the base wildcard matching, sticky events and deferred
 * subscription changes unchanged.
 */
package se.lanteno.dynapp.adapter;

public class DefaultEventBus extends BaseEventBus {}
