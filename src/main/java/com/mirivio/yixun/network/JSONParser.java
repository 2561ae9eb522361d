/*
 * Turns backend JSON text into maps from key to string: parseOne handles a single object, and
 * parseMulti does the same for each object of an array, in order. A syntax error, or an array
 * element that is not an object, throws JSONException.
 */
package com.mirivio.yixun.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将后台返回的JSON转为字符串Map
 */
public class JSONParser
{
	/**
	 * 解析一个JSON对象
	 */
	public static Map<String, String> parseOne(String psJson) throws JSONException
	{
		return toMap(new JSONObject(psJson));
	}

	/**
	 * 解析一个由JSON对象组成的数组
	 */
	public static List<Map<String, String>> parseMulti(String psJson) throws JSONException
	{
		JSONArray loArray = new JSONArray(psJson);
		List<Map<String, String>> llResult = new ArrayList<Map<String, String>>();
		for (int i = 0; i < loArray.length(); i++)
		{
			llResult.add(toMap(loArray.getJSONObject(i)));
		}

		return llResult;
	}

	private static Map<String, String> toMap(JSONObject poObject) throws JSONException
	{
		Map<String, String> lmResult = new HashMap<String, String>();
		Iterator<String> loKeys = poObject.keys();
		while (loKeys.hasNext())
		{
			String lsKey = loKeys.next();
			// getString converts every value to text: 12.5 becomes "12.5", true becomes "true", a
			// JSON null becomes "null", and a nested object or array becomes its JSON text.
			lmResult.put(lsKey, poObject.getString(lsKey));
		}

		return lmResult;
	}
}
