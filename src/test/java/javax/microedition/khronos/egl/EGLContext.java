// Stand-in for the device's EGL under Robolectric (the host has no GL library): a display with no configuration.
package javax.microedition.khronos.egl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Found ahead of the framework's copy on the test class path (Robolectric never loads javax.*
 * itself, so no shadow reaches it). Every EGL call fails and finds no configuration, as on a
 * host without a GPU: AppUtils.decodeSampledBitmap then takes its 4096 texture limit.
 */
public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
            new Class<?>[]{EGL10.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
