// Stand-in for Google Play services' Scope: names an access a client asks for.
package com.google.android.gms.common.api;

public final class Scope {
}
