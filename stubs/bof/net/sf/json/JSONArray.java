// Stand-in for the host platform's bof.net.sf.json.JSONArray; hands on to org.json. A bean is
// written with the properties its @JSONFields names, else with all its getters.
package bof.net.sf.json;

import bof.util.JSONFields;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JSONArray
{
    private final org.json.JSONArray json;

    private JSONArray(org.json.JSONArray json)
    {
        this.json = json;
    }

    public JSONArray(Collection<?> beans)
    {
        this(toJson(beans));
    }

    public static JSONArray fromString(String text)
    {
        return new JSONArray(new org.json.JSONArray(text));
    }

    public int length()
    {
        return json.length();
    }

    public String getString(int index)
    {
        return String.valueOf(json.get(index));
    }

    public String toString()
    {
        return json.toString();
    }

    private static org.json.JSONArray toJson(Collection<?> values)
    {
        org.json.JSONArray array = new org.json.JSONArray();
        for (Object value : values)
            array.put(toJsonValue(value));
        return array;
    }

    private static Object toJsonValue(Object value)
    {
        if (value == null)
            return org.json.JSONObject.NULL;
        if (value instanceof String || value instanceof Number || value instanceof Boolean)
            return value;
        if (value instanceof Enum)
            return ((Enum<?>) value).name();
        if (value instanceof Collection)
            return toJson((Collection<?>) value);
        org.json.JSONObject object = new org.json.JSONObject();
        for (Method getter : getters(value.getClass())) {
            String name = propertyName(getter);
            try {
                object.put(name, toJsonValue(getter.invoke(value)));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot read " + name + " of " + value.getClass().getName(), e);
            }
        }
        return object;
    }

    private static List<Method> getters(Class<?> type)
    {
        JSONFields fields = type.getAnnotation(JSONFields.class);
        List<Method> result = new ArrayList<Method>();
        for (Method method : type.getMethods()) {
            String name = propertyName(method);
            if (name == null || method.getParameterCount() != 0 || name.equals("class"))
                continue;
            if (fields == null || java.util.Arrays.asList(fields.fields()).contains(name))
                result.add(method);
        }
        return result;
    }

    /**
     * The property a getter reads (getAlias, isExists), else null.
     */
    private static String propertyName(Method method)
    {
        String name = method.getName();
        int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
        if (prefix == 0 || name.length() == prefix)
            return null;
        return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
    }
}
