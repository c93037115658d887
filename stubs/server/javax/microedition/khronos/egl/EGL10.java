// Stand-in for the device's EGL 1.0 interface under Robolectric (see EGLContext): the calls the app makes, no native handles.
package javax.microedition.khronos.egl;

/**
 * Declares only these calls, while the platform's EGL10 also has eglGetError, eglGetConfigAttrib
 * and the EGL_* constants.
 */
public interface EGL10 extends EGL {
    Object EGL_DEFAULT_DISPLAY = null;
    EGLContext EGL_NO_CONTEXT = null;
    EGLSurface EGL_NO_SURFACE = null;

    EGLDisplay eglGetDisplay(Object displayId);

    boolean eglInitialize(EGLDisplay display, int[] version);

    boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count);

    EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes);

    EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes);

    boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context);

    boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);

    boolean eglDestroyContext(EGLDisplay display, EGLContext context);

    boolean eglTerminate(EGLDisplay display);
}
