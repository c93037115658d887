// Stand-in for the OneDrive SDK's default client configuration made for an authenticator.
package com.b.a.c;

public class c$1 {

    public com.b.a.a.d a;
    private final com.b.a.f.l serializer = new com.b.a.f.l();
    private final com.b.a.i.d httpProvider = new com.b.a.i.d();
    private final com.b.a.b.d executors = new com.b.a.b.d();
    private final com.b.a.g.b logger = new com.b.a.g.b();

    public com.b.a.a.d a() {
        return a;
    }

    public com.b.a.f.l b() {
        return serializer;
    }

    public com.b.a.i.d c() {
        return httpProvider;
    }

    public com.b.a.b.d d() {
        return executors;
    }

    public com.b.a.g.b e() {
        return logger;
    }
}
