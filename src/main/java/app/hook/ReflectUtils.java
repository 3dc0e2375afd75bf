/*
 * Reflection helpers that read and write fields by name, find methods, invoke them and build
 * instances from runtime arguments. Most reflective failures become null or false rather than
 * exceptions. Field lookups go through XposedHelpers.findFieldIfExists on the object's runtime
 * class. Access checks are lifted with setAccessible before each get, set or invoke. newInstance
 * matches constructors against the argument types and uses PRIMITIVE_WRAPPERS so that boxed
 * arguments fit primitive parameters; newInstanceOrNull wraps it and returns null on any
 * exception.
 */
package app.hook;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class ReflectUtils
{
	/**
	 * Maps each of the eight primitive types to its wrapper class, for isAssignablePrimitive.
	 */
	public static final Map<Class<?>, Class<?>> PRIMITIVE_WRAPPERS = new ArrayMap<>(8);
	
	static
	{
		PRIMITIVE_WRAPPERS.put(boolean.class, Boolean.class);
		PRIMITIVE_WRAPPERS.put(char.class, Character.class);
		PRIMITIVE_WRAPPERS.put(byte.class, Byte.class);
		PRIMITIVE_WRAPPERS.put(short.class, Short.class);
		PRIMITIVE_WRAPPERS.put(int.class, Integer.class);
		PRIMITIVE_WRAPPERS.put(long.class, Long.class);
		PRIMITIVE_WRAPPERS.put(float.class, Float.class);
		PRIMITIVE_WRAPPERS.put(double.class, Double.class);
	}
	
	/**
	 * Returns null when obj is null, the field is missing or unreadable, or the value is null. The
	 * cast is unchecked, so a wrong T only fails where the caller uses the result.
	 */
	public static <T> T getField(String name, Object obj)
	{
		Field field = obj == null ? null : XposedHelpers.findFieldIfExists(obj.getClass(), name);
		
		Object v = getFieldValue(field, obj);
		
		return v == null ? null : (T) v;
	}
	
	public static Object getFieldValue(Field field, Object obj)
	{
		if (field == null || obj == null)
			return null;
		
		try
		{
			field.setAccessible(true);
			
			return field.get(obj);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Returns the first method whose parameter types equal paramTypes exactly and in order,
	 * regardless of name; subclasses and boxing do not count as matches. The order comes from
	 * getDeclaredMethods or getMethods, so when several methods match, which one is returned is
	 * not fixed.
	 */
	@Deprecated
	public static Method findMethod(Class<?> clazz, boolean declaredOnly, Class<?>... paramTypes)
	{
		if (clazz != null)
		{
			Method[] methods = declaredOnly ? clazz.getDeclaredMethods() : clazz.getMethods();
			
			int paramsCount = paramTypes.length;
			for (Method method : methods)
			{
				Class<?>[] mParamTypes = method.getParameterTypes();
				if (mParamTypes.length == paramsCount)
				{
					boolean found = true;
					for (int i = 0; i < paramsCount; i++)
						if (mParamTypes[i] != paramTypes[i])
						{
							found = false;
							break;
						}
					
					if (found)
						return method;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the first method with this name in the runtime class of o, whatever its parameters,
	 * so overloads cannot be told apart; returns null when o is null or nothing matches.
	 */
	@Deprecated
	public static Method findMethodByName(String methodName, Object o, boolean declaredOnly)
	{
		if (o != null)
		{
			Class<?> clazz = o.getClass();
			Method[] methods = declaredOnly
					? clazz.getDeclaredMethods()
					: clazz.getMethods();
			
			for (Method method : methods)
			{
				if (TextUtils.equals(method.getName(), methodName))
				{
					return method;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null when method or obj is null, when the invocation throws, or when the method
	 * itself returns null or is void, and callers cannot tell these cases apart. Because obj must
	 * be non-null, static methods cannot be called through here.
	 */
	public static Object invokeMethod(Method method, Object obj, Object... params)
	{
		if (method == null || obj == null)
			return null;
		
		try
		{
			method.setAccessible(true);
			
			return method.invoke(obj, params);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * True when the types are identical or when second is the wrapper of first. For example,
	 * (int.class, Integer.class) is true but (Integer.class, int.class) is false, so the primitive
	 * must come first.
	 */
	public static boolean isAssignablePrimitive(Class<?> first, Class<?> second)
	{
		return first == second || PRIMITIVE_WRAPPERS.get(first) == second;
	}
	
	public static <T> T newInstance(Class<T> clazz, Object... args)
			throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
	{
		Constructor<T> constructor;
		Class<?>[] argsTypes = null;
		
		// Argument types come from runtime classes, so a boxed 5 gives Integer.class and a null
		// argument gives a null type.
		if (args != null && args.length > 0)
		{
			argsTypes = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++)
				argsTypes[i] = args[i] != null ? args[i].getClass() : null;
		}
		
		// look for a declared constructor whose parameters accept the argument types, boxing included
		if (argsTypes != null && argsTypes.length > 0)
		{
			Constructor<?>[] constructors = clazz.getDeclaredConstructors();
			boolean findCtor = false;
			
			for (Constructor<?> declaredConstructor : constructors)
			{
				Class<?>[] ctorTypes = declaredConstructor.getParameterTypes();
				
				if (ctorTypes.length == argsTypes.length)
				{
					findCtor = true;
					for (int i = 0; i < ctorTypes.length; i++)
					{
						Class<?> argType = argsTypes[i];
						Class<?> expected = ctorTypes[i];
						
						boolean match = false;
						
						// A null argument never matches here. For example, for argument 5
						// (Integer) and parameter int, int is not assignable from Integer, but int
						// is primitive, so isAssignablePrimitive(int.class, Integer.class) makes
						// it match.
						if (argType != null)
							for (Class<?> c : new Class[]{expected})
								if (c.isAssignableFrom(argType))
								{
									match = true;
									break;
								}
								else if (c.isPrimitive())
								{
									match = isAssignablePrimitive(c, argType);
									break;
								}
								else if (argType.isPrimitive())
								{
									match = isAssignablePrimitive(argType, c);
									break;
								}
						
						if (!match)
						{
							findCtor = false;
							break;
						}
					}
					
					// The first constructor, in getDeclaredConstructors order, whose parameters
					// all match is invoked with the original arguments.
					if (findCtor)
						return (T) declaredConstructor.newInstance(args);
				}
			}
		}
		
		// Reached when there are no arguments or no constructor matched. With no arguments
		// argsTypes is null, so the no-arg declared constructor is used; otherwise the lookup
		// needs the exact runtime classes and throws NoSuchMethodException when no constructor has
		// them.
		constructor = clazz.getDeclaredConstructor(argsTypes);
		
		return constructor.newInstance(args);
	}
	
	/**
	 * Returns null on any exception from the lookup or from construction, including an exception
	 * thrown inside the constructor.
	 */
	public static <T> T newInstanceOrNull(Class<T> clazz, Object... args)
	{
		try
		{
			return newInstance(clazz, args);
		}
		catch (Exception ignored)
		{
			return null;
		}
	}
	
	/**
	 * Returns true only after the value is stored. Returns false when o is null, the field does
	 * not exist, or set throws, for example for a value of the wrong type.
	 */
	public static boolean setField(String name, Object o, Object value)
	{
		Field field = o == null ? null : XposedHelpers.findFieldIfExists(o.getClass(), name);
		
		if (field != null && o != null)
		{
			try
			{
				field.setAccessible(true);
				
				field.set(o, value);
				
				return true;
			}
			catch (Exception ignored) {}
		}
		
		return false;
	}
}
