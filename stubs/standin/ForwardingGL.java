/*
 * STAND-IN, not part of the project (see Jogl2DrawableFactory): a javax.media.opengl.GL that hands
 * every call to the JOGL 2 GL2 method of the same name and parameter types. GL has too many methods
 * for java.lang.reflect.Proxy, so Byte Buddy builds the class.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.media.opengl.GL;
import javax.media.opengl.GLException;

import com.jogamp.opengl.GL2;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

public class ForwardingGL implements InvocationHandler
{
    private static Class<? extends GL> forwardingClass;
    private static final Map<Method, Method> targets = new ConcurrentHashMap<Method, Method>();
    
    private final GL2 gl2;
    
    private ForwardingGL(GL2 gl2)
    {
        this.gl2 = gl2;
    }
    
    static synchronized GL create(GL2 gl2)
    {
        try
        {
            if (forwardingClass == null)
            {
                forwardingClass = new ByteBuddy()
                    .subclass(Object.class)
                    .implement(GL.class)
                    .defineField("handler", InvocationHandler.class, Visibility.PUBLIC)
                    .method(ElementMatchers.isDeclaredBy(GL.class))
                    .intercept(InvocationHandlerAdapter.toField("handler").withoutMethodCache())
                    .make()
                    .load(ForwardingGL.class.getClassLoader())
                    .getLoaded()
                    .asSubclass(GL.class);
            }
            
            GL gl = forwardingClass.getConstructor().newInstance();
            forwardingClass.getField("handler").set(gl, new ForwardingGL(gl2));
            return gl;
        }
        catch (ReflectiveOperationException e)
        {
            throw new GLException(e);
        }
    }
    
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        Method target = targets.computeIfAbsent(method, ForwardingGL::find);
        
        if (target == null)
        {
            // A GL method with no GL2 method of the same name and parameter types always throws
            // GLException here, whereas JOGL 1's own GL throws only when the driver lacks that
            // function.
            throw new GLException(method.getName() + " has no JOGL 2 counterpart in the stand-in");
        }
        
        try
        {
            return target.invoke(gl2, args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }
    
    private static Method find(Method method)
    {
        try
        {
            return GL2.class.getMethod(method.getName(), method.getParameterTypes());
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }
    }
}
