/*
 * Shared base for parsers that turn server JSON text into model objects of type T. getList and
 * getObject parse the text and pass each JSON object to the subclass's createFromJson.
 * getJsonArrayFromList goes the other way through convertToJson.
 */
package com.cyvevo.bookland.network.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJSONParser<T> {
	
	public static final String KID_ID = "kid_id";
	public static final String PACKAGE_NAME = "package_name";
	protected static final String ID = "id";
	protected static final String SERVER_ID = "server_id";

	/**
	 * Expects a JSON array of objects; an element that is not an object makes getJSONObject throw
	 * JSONException, and an empty array gives an empty list.
	 */
	public List<T> getList(String jsonString) throws JSONException {
		JSONArray jsonArray = new JSONArray(jsonString);
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < jsonArray.length(); i++) {
			T element = createFromJson(jsonArray.getJSONObject(i));
			list.add(element);
		}
		return list;
	}

	public T getObject(String jsonString) throws JSONException {
		T res = createFromJson(new JSONObject(jsonString));
		return res;
	}

	protected abstract T createFromJson(JSONObject jo) throws JSONException;
	
	protected abstract JSONObject convertToJson(T object) throws JSONException;

	public JSONArray getJsonArrayFromList(List<T> list) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			jsonArray.put(convertToJson(list.get(i)));
		}
		return jsonArray;
	}
	
	/**
	 * Maps both a Java null and the literal text "null" to null, for example when a JSON null has
	 * been read as a string.
	 */
	protected String validateString(String responsePart) {
		if (responsePart == null || responsePart.equals("null")) {
			return null;
		} else {
			return responsePart;
		}
	}



}
