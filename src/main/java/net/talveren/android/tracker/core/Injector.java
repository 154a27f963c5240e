/*
 * Provides a small reflective dependency injector. bind registers ready-made instances by type,
 * and initSingletons builds one instance for each implementations entry whose type has no instance
 * yet. A Marker-annotated constructor gets its parameters from bound instances or from recursively
 * built implementations; otherwise a no-argument constructor is used. The creating list holds the
 * classes under construction so that cycles can be detected, and getInstances exposes the
 * resulting type → instance map.
 */
package net.talveren.android.tracker.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.talveren.android.tracker.request.Preconditions;

public final class Injector
{
  private Map implementations = new HashMap();

  private Map instances = new HashMap();

  private List creating = new ArrayList();

  private Injector() {}

  /**
   * A non-public constructor is made accessible only for the call, and the flag is restored in
   * finally; each reflective failure is wrapped in a RuntimeException naming the class, with the
   * original exception as cause.
   */
  private static Object invokeConstructor(Constructor constructor, Object[] args)
  {
    boolean accessible = constructor.isAccessible();
    if (!accessible)
      constructor.setAccessible(true);
    try
    {
      return constructor.newInstance(args);
    } catch (IllegalAccessException e) {
      throw new RuntimeException("Create new instance of " + constructor.getDeclaringClass().getCanonicalName() + " error", e);
    } catch (InstantiationException e) {
      throw new RuntimeException("Create new instance of " + constructor.getDeclaringClass().getCanonicalName() + " error", e);
    } catch (InvocationTargetException e) {
      throw new RuntimeException("Create new instance of " + constructor.getDeclaringClass().getCanonicalName() + " error", e);
    }
    finally
    {
      if (!accessible)
        constructor.setAccessible(false);
    }
  }

  /**
   * Exactly one Marker-annotated constructor is chosen, and two or more throw. With none, the
   * declared no-argument constructor is used, but it is rejected when it is private and the class
   * is not; a class without one also throws. A private nested class with a private no-arg
   * constructor passes, while a public class with only a private one fails.
   */
  private static Constructor findInjectConstructor(Class clazz)
  {
    Constructor injectCon = null;
    for (Constructor con : clazz.getDeclaredConstructors()) {
      if (con.isAnnotationPresent(Marker.class)) {
        if (injectCon == null)
          injectCon = con;
        else {
          throw new RuntimeException("More than one constructor annotated with @Inject in " + clazz.getCanonicalName() + ". Classes must have either one (and only one) constructor annotated with @Inject or a zero-argument constructor that is not private.");
        }
      }
    }
    if (injectCon == null) {
      try {
        injectCon = clazz.getDeclaredConstructor(new Class[0]);
        if ((Modifier.isPrivate(injectCon.getModifiers())) && (!Modifier.isPrivate(clazz.getModifiers())))
        {
          throw new RuntimeException("Could not find a suitable constructor in " + clazz.getCanonicalName() + ". Classes must have either one (and only one) constructor annotated with @Inject or a zero-argument constructor that is not private.");
        }
      }
      catch (NoSuchMethodException e)
      {
        throw new RuntimeException("Could not find a suitable constructor in " + clazz.getCanonicalName() + ". Classes must have either one (and only one) constructor annotated with @Inject or a zero-argument constructor that is not private.");
      }

    }

    return injectCon;
  }

  /**
   * An instance not assignable to the class is rejected, so binding a String under Integer.class
   * throws IllegalArgumentException; a second bind for the same class replaces the first.
   */
  public final void bind(Class clazz, Object instance) {
    Preconditions.requireNonNull(clazz, "clz is required");
    Preconditions.requireNonNull(instance, "instance is required");
    if (clazz.isAssignableFrom(instance.getClass()))
      this.instances.put(clazz, instance);
    else
      throw new IllegalArgumentException(instance + "is not a instance of " + clazz.getCanonicalName());
  }

  /**
   * An entry is skipped when its key already has an instance, whether bound earlier or created
   * earlier in this loop as another class's dependency, so each type is built at most once.
   */
  public final void initSingletons() {
    Iterator iterator = this.implementations.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry)iterator.next();
      Class key = (Class)entry.getKey();
      Class value = (Class)entry.getValue();
      if (!this.instances.containsKey(key))
        this.instances.put(key, createInstance(value));
    }
  }

  public final Map getInstances() {
    return this.instances;
  }

  /**
   * Each dependency is looked up by its exact parameter type, first in instances and then in
   * implementations; a newly built one is cached under that type. In a cycle where A needs B and B
   * needs A, creating A adds A, resolving B adds B, and resolving A again finds it in creating and
   * throws, listing A then B. The finally block removes each class on the way out.
   */
  private Object createInstance(Class clazz) {
    Constructor con = findInjectConstructor(clazz);
    if (con.isAnnotationPresent(Marker.class)) {
      if (this.creating.contains(clazz)) {
        StringBuilder sb = new StringBuilder();
        Iterator iterator = this.creating.iterator();
        while (iterator.hasNext()) {
          Class creatingClass = (Class)iterator.next();
          sb.append(creatingClass.getCanonicalName()).append(" ");
        }
        throw new RuntimeException("Could not create instance of " + clazz.getCanonicalName() + ", cause there're circle dependencies: " + sb.toString());
      }

      this.creating.add(clazz);
      try {
        Class[] parameterTypes = con.getParameterTypes();
        Object[] args = new Object[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
          Class parameterType = parameterTypes[i];
          Object dependency = this.instances.get(parameterType);
          if (dependency == null) {
            Class implementation = (Class)this.implementations.get(parameterType);

            if (implementation != null) {
              dependency = createInstance(implementation);
              this.instances.put(parameterType, dependency);
            } else {
              throw new RuntimeException("Could not find implementation class for " + parameterType.getCanonicalName());
            }
          }
          args[i] = dependency;
        }
        return invokeConstructor(con, args);
      } finally {
        this.creating.remove(clazz);
      }
    }

    return invokeConstructor(con, new Object[0]);
  }

  /**
   * The constructor is private, so create is the only way to get an Injector.
   */
  public static Injector create()
  {
    return new Injector();
  }
}
