package jp.co.welrirel.lib.display;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/** The GL context of a GL thread for tests: it answers every call with nothing drawn. */
public final class BlankGL {

    private BlankGL() {
    }

    public static GL11 create() {
        return (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
                new Class<?>[] {GL11.class, GL11Ext.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return false;
                    } else if (type == int.class) {
                        return 0;
                    } else if (type == float.class) {
                        return 0f;
                    }
                    return null;
                });
    }
}
