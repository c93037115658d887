// Stand-in for the OneDrive SDK's ICallback: a success with its result, or a failure.
package com.b.a.b;

public interface c<T> {

    void a(T result);

    void a(com.b.a.c.b error);
}
