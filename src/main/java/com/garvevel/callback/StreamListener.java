/*
 * An interface with no methods; AmbaStreamSource keeps one instance in a static field.
 */
package com.garvevel.callback;

public interface StreamListener {

}
