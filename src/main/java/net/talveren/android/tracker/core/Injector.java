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

/**
 * A small reflective injector. instances holds singletons by interface, implementations maps
 * interface to concrete class, and creating is the chain currently being built, used to detect
 * cycles.
 */
public final class Injector
{
  private Map implementations = new HashMap();

  private Map instances = new HashMap();

  private List creating = new ArrayList();

  private Injector() {}

  /**
   * Temporarily makes the constructor accessible, then restores the previous flag even if
   * construction throws. All checked failures are rethrown as RuntimeException.
   */
  private static Object invokeConstructor(Constructor constructor, Object[] args)
  {
    boolean accessible = constructor.isAccessible();
    if (!accessible)
      constructor.setAccessible(true);
    try
    {
      return constructor.newInstance(args);
    } catch (IllegalAccessException localIllegalAccessException) {
      throw new RuntimeException("Create new instance of " + constructor.getDeclaringClass().getCanonicalName() + " error", localIllegalAccessException);
    } catch (InstantiationException localInstantiationException) {
      throw new RuntimeException("Create new instance of " + constructor.getDeclaringClass().getCanonicalName() + " error", localInstantiationException);
    } catch (InvocationTargetException localInvocationTargetException) {
      throw new RuntimeException("Create new instance of " + constructor.getDeclaringClass().getCanonicalName() + " error", localInvocationTargetException);
    }
    finally
    {
      if (!accessible)
        constructor.setAccessible(false);
    }
  }

  /**
   * Chooses the constructor annotated with Marker. Exactly one is allowed, and two or more throw.
   * Without one, it falls back to the declared zero-argument constructor.
   */
  private static Constructor findInjectConstructor(Class clazz)
  {
    Constructor injectCon = null;
    Constructor[] arrayOfConstructor;
    int j = (arrayOfConstructor = clazz.getDeclaredConstructors()).length; for (int i = 0; i < j; i++) { Constructor con = arrayOfConstructor[i];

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
        // A private no-arg constructor is accepted only when the class itself is private.
        if ((Modifier.isPrivate(injectCon.getModifiers())) && (!Modifier.isPrivate(clazz.getModifiers())))
        {
          throw new RuntimeException("Could not find a suitable constructor in " + clazz.getCanonicalName() + ". Classes must have either one (and only one) constructor annotated with @Inject or a zero-argument constructor that is not private.");
        }
      }
      catch (NoSuchMethodException localNoSuchMethodException)
      {
        throw new RuntimeException("Could not find a suitable constructor in " + clazz.getCanonicalName() + ". Classes must have either one (and only one) constructor annotated with @Inject or a zero-argument constructor that is not private.");
      }

    }

    return injectCon;
  }

  /**
   * Registers a ready-made instance. Both arguments must be non-null and the instance must be
   * assignable to clazz. A second bind for the same class replaces the first.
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
   * Creates every mapped implementation that has not been bound or created yet. Existing instances
   * are kept, so calling this twice creates nothing new.
   */
  public final void initSingletons() {
    Iterator localIterator = this.implementations.entrySet().iterator();
    while (localIterator.hasNext()) {
      Map.Entry entry = (Map.Entry)localIterator.next();
      Class key = (Class)entry.getKey();
      Class value = (Class)entry.getValue();
      if (!this.instances.containsKey(key))
        this.instances.put(key, createInstance(value));
    }
  }

  /**
   * Returns the live map, so changes made by the caller affect the injector.
   */
  public final Map getInstances() {
    return this.instances;
  }

  /**
   * Creates one instance. Marker constructor parameters are resolved from existing instances, or
   * created from implementations recursively and cached as singletons.
   */
  private Object createInstance(Class paramClass) {
    Constructor con = findInjectConstructor(paramClass);
    if (con.isAnnotationPresent(Marker.class)) {
      // Reaching a class that is already on the creating chain means a cycle, for example A needs
      // B and B needs A. The error lists the chain.
      if (this.creating.contains(paramClass)) {
        StringBuilder sb = new StringBuilder();
        Iterator localIterator = this.creating.iterator();
        while (localIterator.hasNext()) {
          Class localClass1 = (Class)localIterator.next();
          sb.append(localClass1.getCanonicalName()).append(" ");
        }
        throw new RuntimeException("Could not create instance of " + paramClass.getCanonicalName() + ", cause there're circle dependencies: " + sb.toString());
      }

      this.creating.add(paramClass);
      try {
        Class[] arrayOfClass = con.getParameterTypes();
        Object[] arrayOfObject = new Object[arrayOfClass.length];
        for (int i = 0; i < arrayOfClass.length; i++) {
          Class paramClass2 = arrayOfClass[i];
          Object localObject = this.instances.get(paramClass2);
          if (localObject == null) {
            Class localClass3 = (Class)this.implementations.get(paramClass2);

            if (localClass3 != null) {
              localObject = createInstance(localClass3);
              this.instances.put(paramClass2, localObject);
            } else {
              // A parameter with neither an instance nor an implementation cannot be satisfied.
              throw new RuntimeException("Could not find implementation class for " + paramClass2.getCanonicalName());
            }
          }
          arrayOfObject[i] = localObject;
        }
        return invokeConstructor(con, arrayOfObject);
      } finally {
        // Popped in finally so that a failed build does not leave the class marked as in progress.
        this.creating.remove(paramClass);
      }
    }

    // A no-arg constructor gets no dependencies.
    return invokeConstructor(con, new Object[0]);
  }

  public static Injector create()
  {
    return new Injector();
  }
}
