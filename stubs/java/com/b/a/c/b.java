// Stand-in for the OneDrive SDK's ClientException.
package com.b.a.c;

public class b extends RuntimeException {

    public b(String message, Throwable cause) {
        super(message, cause);
    }
}
