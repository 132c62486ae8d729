// Stand-in for the host platform's bof.net.sf.json.JSONObject; hands on to org.json.
package bof.net.sf.json;

public class JSONObject
{
    private final org.json.JSONObject json;

    public JSONObject(String text)
    {
        json = new org.json.JSONObject(text);
    }

    public boolean has(String key)
    {
        return json.has(key);
    }

    public String getString(String key)
    {
        return String.valueOf(json.get(key));
    }

    public JSONObject put(String key, Object value)
    {
        json.put(key, value);
        return this;
    }

    public Object remove(String key)
    {
        return json.remove(key);
    }

    public String toString()
    {
        return json.toString();
    }
}
