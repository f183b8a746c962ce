// Stand-in for the maker's JSON library: one JSON value, parsed by org.json.
package ru.pp.w5277c.json;

import java.io.BufferedReader;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JObject {
	private final	Object	value;

	public JObject(BufferedReader _reader) {
		this(new JSONTokener(_reader).nextValue());
	}

	private JObject(Object _value) {
		value = _value;
	}

	public JObject get(String _name) {
		return new JObject(((JSONObject)value).get(_name));
	}

	public ArrayList<JObject> getItems() {
		ArrayList<JObject>	result = new ArrayList<>();
		((JSONArray)value).forEach(item -> result.add(new JObject(item)));
		return result;
	}

	public String getValue() {
		return value.toString();
	}
}
