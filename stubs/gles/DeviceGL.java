// Stand-in for the device's OpenGL ES context, the part a GL thread hands to the renderer on a
// device. It draws nothing: it hands out texture names and counts the calls made to it by name.
package gles;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class DeviceGL {
    public final Map<String, Integer> calls = new HashMap<>();
    private int nextTexture = 1;

    /** The GL object: a GL10 that is also a GL11 and a GL11Ext. */
    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class, GL11.class, GL11Ext.class}, (proxy, method, args) -> {
                calls.merge(method.getName(), 1, Integer::sum);
                if (method.getName().equals("glGenTextures")) {
                    int[] names = (int[]) args[1];
                    for (int i = 0; i < (Integer) args[0]; i++) {
                        names[(Integer) args[2] + i] = nextTexture++;
                    }
                }
                Class<?> type = method.getReturnType();
                // Every int query returns 0 and every String query, such as glGetString, returns
                // null, unlike a real context; glGetError therefore always reports GL_NO_ERROR.
                return type == int.class ? Integer.valueOf(0) : type == boolean.class ? Boolean.FALSE : null;
            });

    public int count(String method) {
        return calls.getOrDefault(method, 0);
    }
}
