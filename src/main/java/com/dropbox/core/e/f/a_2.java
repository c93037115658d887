package com.dropbox.core.e.f;

import com.dropbox.core.e.c_2;

public final class a_2 {
    private final c_2 a;

    public a_2(c_2 a) {
        // Stores the given c_2 as is; nothing here checks it for null.
        this.a = a;
    }
}
