// Stand-in for the device's EGL entry point under Robolectric, which has no GPU driver: an EGL10 that offers no display.
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Robolectric never instruments javax classes, so the framework's EGL classes would load the
 * native driver; these, ahead of them on the test class path, answer every EGL10 call as a
 * device without a GPU does: false or null (no display, no configuration).
 */
public abstract class EGLContext {

    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
            new Class<?>[] {EGL10.class},
            (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
