// Stand-in for the Dropbox SDK's StoneSerializers: the serializer of a route's empty (void) argument, result or error.
package com.dropbox.core.stone;

public final class StoneSerializers {

    private static final StoneSerializer<Void> VOID = new StoneSerializer<Void>() {
    };

    private StoneSerializers() {
    }

    public static StoneSerializer<Void> void_() {
        return VOID;
    }
}
