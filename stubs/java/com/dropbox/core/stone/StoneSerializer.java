// Stand-in for the Dropbox SDK's StoneSerializer, which writes a route's argument and reads its result or error.
package com.dropbox.core.stone;

/**
 * Empty here, whereas the SDK's class declares abstract serialize and deserialize methods.
 */
public abstract class StoneSerializer<T> {
}
