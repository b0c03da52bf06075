package platform;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSSet;
import com.dd.plist.NSString;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Turns property lists into objects. A dictionary becomes a Hashtable, unless it holds the key
 * "class" with a short class name: then it becomes an object of that class whose serializable
 * properties are set from the dictionary, each converted to its field's declared type.
 */
public class OQSerialize {

	public interface OQSerializeInfo {
		ArrayList<String> serializableProperties();
	}

	public static final String kOQClassKey = "class";

	/**
	 * dict → Hashtable (null values left out), array and set → ArrayList, string → String, number
	 * → Integer, Long, Double or Boolean, date → Date, data → byte[].
	 */
	public static Object objectFromPropertyList(NSObject plist) {
		Object result = null;
		if (plist instanceof NSDictionary) {
			Hashtable<String, Object> dict = new Hashtable<String, Object>();
			for (Map.Entry<String, NSObject> entry : ((NSDictionary) plist).getHashMap().entrySet()) {
				Object o = objectFromPropertyList(entry.getValue());
				if (entry.getKey() != null && o != null) {
					dict.put(entry.getKey(), o);
				}
			}
			result = dict;
			Object className = dict.get(kOQClassKey);
			if (className instanceof String) {
				Class<?> cls = classForName((String) className);
				if (cls != null && OQSerializeInfo.class.isAssignableFrom(cls)) {
					Object o = objectOfClassFromDictionary(cls, dict);
					if (o != null) {
						result = o;
					}
				} else {
					OQLog.logWarning("Unknown or unserializable class in property list: %s", className);
				}
			}
		} else if (plist instanceof NSArray) {
			result = listFromPropertyLists(((NSArray) plist).getArray());
		} else if (plist instanceof NSSet) {
			result = listFromPropertyLists(((NSSet) plist).allObjects());
		} else if (plist instanceof NSString) {
			result = ((NSString) plist).getContent();
		} else if (plist instanceof NSNumber) {
			NSNumber n = (NSNumber) plist;
			if (n.type() == NSNumber.BOOLEAN) {
				result = n.boolValue();
			} else if (n.type() == NSNumber.INTEGER) {
				long l = n.longValue();
				if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
					result = (int) l;
				} else {
					result = l;
				}
			} else {
				result = n.doubleValue();
			}
		} else if (plist instanceof NSDate) {
			result = ((NSDate) plist).getDate();
		} else if (plist instanceof NSData) {
			result = ((NSData) plist).bytes();
		}
		return result;
	}

	private static ArrayList<Object> listFromPropertyLists(NSObject[] plists) {
		ArrayList<Object> list = new ArrayList<Object>();
		for (NSObject p : plists) {
			Object o = objectFromPropertyList(p);
			if (o != null) {
				list.add(o);
			}
		}
		return list;
	}

	/**
	 * A short name is looked up in each of the app's packages (OQUtil.qualifiedClassName); a
	 * qualified name is used as given.
	 */
	public static Class<?> classForName(String name) {
		try {
			return Class.forName(name.indexOf('.') >= 0 ? name : OQUtil.qualifiedClassName(name));
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * The object's serializable properties that have a key in the dictionary are set from it; a
	 * property whose key is missing, or whose value does not convert, keeps the field's default.
	 */
	public static Object objectOfClassFromDictionary(Class<?> cls, Map<String, Object> dict) {
		Object obj = newInstance(cls);
		if (obj == null) {
			return null;
		}
		for (String p : serializablePropertiesOf(obj)) {
			Object value = dict.get(p);
			if (value == null) {
				continue;
			}
			Field f = fieldNamed(cls, p);
			if (f == null) {
				OQLog.logWarning("No field for property %s of %s", p, cls.getSimpleName());
				continue;
			}
			Object converted = convertToType(value, f.getGenericType());
			if (converted == null) {
				OQLog.logWarning("Unable to convert property %s of %s from %s", p, cls.getSimpleName(), value.getClass().getSimpleName());
				continue;
			}
			try {
				f.set(obj, converted);
			} catch (Exception e) {
				OQLog.logException(e);
			}
		}
		return obj;
	}

	/**
	 * Converts a value to a field's declared type: numbers, booleans, strings, enums (by name, or by
	 * number through value() for OQValueToOrdinalMap enums, else ordinal), typed ArrayList and
	 * Hashtable elements, OQSerializeInfo objects from dictionaries, and OQURL also from a string.
	 * Returns null when the value cannot be converted.
	 */
	public static Object convertToType(Object value, Type type) {
		if (value == null || type == null) {
			return null;
		}
		Class<?> raw = boxed(rawClass(type));

		if (Collection.class.isAssignableFrom(raw) && raw.isAssignableFrom(ArrayList.class)) {
			if (!(value instanceof Collection)) {
				return null;
			}
			Type et = typeArgument(type, 0);
			ArrayList<Object> list = new ArrayList<Object>();
			boolean changed = false;
			for (Object o : (Collection<?>) value) {
				Object c = convertToType(o, et);
				if (c != null) {
					list.add(c);
				}
				changed = changed || c != o;
			}
			return (!changed && raw.isInstance(value)) ? value : list;
		}
		if (Map.class.isAssignableFrom(raw) && raw.isAssignableFrom(Hashtable.class)) {
			if (!(value instanceof Map)) {
				return null;
			}
			Type vt = typeArgument(type, 1);
			Hashtable<Object, Object> dict = new Hashtable<Object, Object>();
			boolean changed = false;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				Object c = convertToType(entry.getValue(), vt);
				if (entry.getKey() != null && c != null) {
					dict.put(entry.getKey(), c);
				}
				changed = changed || c != entry.getValue();
			}
			return (!changed && raw.isInstance(value)) ? value : dict;
		}
		if (raw.isInstance(value)) {
			return value;
		}

		if (raw == String.class) {
			if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
				return String.valueOf(value);
			}
		} else if (Number.class.isAssignableFrom(raw)) {
			return numberOfClass(raw, value);
		} else if (raw == Boolean.class) {
			if (value instanceof Number) {
				return ((Number) value).doubleValue() != 0;
			}
			if (value instanceof String) {
				String s = ((String) value).trim();
				return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
			}
		} else if (raw.isEnum()) {
			return enumConstant(raw, value);
		} else if (raw == OQURL.class && value instanceof String) {
			OQURL url = new OQURL();
			url.urlString = (String) value;
			return url;
		} else if (OQSerializeInfo.class.isAssignableFrom(raw) && value instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> dict = (Map<String, Object>) value;
			return objectOfClassFromDictionary(raw, dict);
		}
		return null;
	}

	private static Object numberOfClass(Class<?> cls, Object value) {
		Number n = null;
		if (value instanceof Number) {
			n = (Number) value;
		} else if (value instanceof Boolean) {
			n = ((Boolean) value) ? 1 : 0;
		} else if (value instanceof String) {
			try {
				n = Double.valueOf(((String) value).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		if (n == null) {
			return null;
		}
		if (cls == Integer.class) return n.intValue();
		if (cls == Long.class) return n.longValue();
		if (cls == Float.class) return n.floatValue();
		if (cls == Double.class) return n.doubleValue();
		if (cls == Short.class) return n.shortValue();
		if (cls == Byte.class) return n.byteValue();
		return cls.isInstance(n) ? n : null;
	}

	private static Object enumConstant(Class<?> cls, Object value) {
		Object[] constants = cls.getEnumConstants();
		if (value instanceof String) {
			String s = ((String) value).trim();
			for (Object c : constants) {
				if (((Enum<?>) c).name().equals(s)) return c;
			}
			for (Object c : constants) {
				if (((Enum<?>) c).name().equalsIgnoreCase(s)) return c;
			}
			try {
				value = Integer.valueOf(s);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		if (value instanceof Number) {
			int n = ((Number) value).intValue();
			if (OQValueToOrdinalMap.class.isAssignableFrom(cls)) {
				for (Object c : constants) {
					if (((OQValueToOrdinalMap) c).value() == n) return c;
				}
			} else if (n >= 0 && n < constants.length) {
				return constants[n];
			}
		}
		return null;
	}

	/**
	 * A readable description of an object's serializable properties, for logs; properties without
	 * a value are left out.
	 */
	public static String oqDescription(Object obj) {
		if (obj == null) {
			return "null";
		}
		if (!(obj instanceof OQSerializeInfo)) {
			return describe(obj);
		}
		StringBuilder sb = new StringBuilder(obj.getClass().getSimpleName()).append(" {");
		String sep = " ";
		for (String p : serializablePropertiesOf(obj)) {
			Field f = fieldNamed(obj.getClass(), p);
			Object value = null;
			try {
				value = f == null ? null : f.get(obj);
			} catch (Exception e) {
				// leave it out
			}
			if (value != null) {
				sb.append(sep).append(p).append(" = ").append(describe(value));
				sep = "; ";
			}
		}
		return sb.append(" }").toString();
	}

	private static String describe(Object value) {
		if (value instanceof OQSerializeInfo) {
			return oqDescription(value);
		}
		if (value instanceof String) {
			return "\"" + value + "\"";
		}
		if (value instanceof Collection) {
			StringBuilder sb = new StringBuilder("(");
			String sep = "";
			for (Object o : (Collection<?>) value) {
				sb.append(sep).append(describe(o));
				sep = ", ";
			}
			return sb.append(")").toString();
		}
		if (value instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			String sep = "";
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				sb.append(sep).append(entry.getKey()).append(" = ").append(describe(entry.getValue()));
				sep = "; ";
			}
			return sb.append("}").toString();
		}
		if (value instanceof byte[]) {
			return "<" + ((byte[]) value).length + " bytes>";
		}
		return String.valueOf(value);
	}

	/**
	 * The object's own list together with the lists of its serializable parent classes, since a
	 * subclass's list may name only its own fields.
	 */
	static ArrayList<String> serializablePropertiesOf(Object obj) {
		ArrayList<Class<?>> parents = new ArrayList<Class<?>>();
		for (Class<?> c = obj.getClass().getSuperclass(); c != null && OQSerializeInfo.class.isAssignableFrom(c); c = c.getSuperclass()) {
			parents.add(0, c);
		}
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (Class<?> c : parents) {
			Object parent = Modifier.isAbstract(c.getModifiers()) ? null : newInstance(c);
			if (parent != null) {
				names.addAll(((OQSerializeInfo) parent).serializableProperties());
			}
		}
		names.addAll(((OQSerializeInfo) obj).serializableProperties());
		return new ArrayList<String>(names);
	}

	private static Object newInstance(Class<?> cls) {
		try {
			Constructor<?> ctor = cls.getDeclaredConstructor();
			ctor.setAccessible(true);
			return ctor.newInstance();
		} catch (Exception e) {
			OQLog.logWarning("Unable to create an object of class %s: %s", cls.getName(), e);
			return null;
		}
	}

	private static Field fieldNamed(Class<?> cls, String name) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the parent class
			}
		}
		return null;
	}

	private static Class<?> rawClass(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			return rawClass(((ParameterizedType) type).getRawType());
		}
		if (type instanceof WildcardType) {
			return rawClass(((WildcardType) type).getUpperBounds()[0]);
		}
		if (type instanceof TypeVariable) {
			return rawClass(((TypeVariable<?>) type).getBounds()[0]);
		}
		return Object.class;
	}

	private static Type typeArgument(Type type, int index) {
		if (type instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) type).getActualTypeArguments();
			if (index < args.length) {
				return args[index];
			}
		}
		return Object.class;
	}

	private static Class<?> boxed(Class<?> cls) {
		if (!cls.isPrimitive()) return cls;
		if (cls == int.class) return Integer.class;
		if (cls == long.class) return Long.class;
		if (cls == float.class) return Float.class;
		if (cls == double.class) return Double.class;
		if (cls == boolean.class) return Boolean.class;
		if (cls == short.class) return Short.class;
		if (cls == byte.class) return Byte.class;
		if (cls == char.class) return Character.class;
		return cls;
	}
}
