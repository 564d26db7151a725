/*
 * Stand-in for the device's OpenGL ES 1.0 (there is no GPU here): a GL10 made with a Proxy. It hands
 * out texture names and records, for each quad drawn, the texture bound and where its first vertex
 * lies; every other call does nothing.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class RecordingGL implements InvocationHandler {

	public GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
	public ArrayList<int[]> drawn = new ArrayList<int[]>();
	int nextTexture = 1;
	int bound;
	FloatBuffer vertices;

	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("glGenTextures")) {
			int[] textures = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++) {
				textures[(Integer) args[2] + i] = nextTexture++;
			}
		} else if (name.equals("glBindTexture")) {
			bound = (Integer) args[1];
		} else if (name.equals("glVertexPointer")) {
			vertices = (FloatBuffer) args[3];
		} else if (name.equals("glDrawArrays")) {
			drawn.add(new int[] { bound, (int) vertices.get(0), (int) vertices.get(1) });
		}
		return null;
	}
}
