/*
 * Parses the response text into a JSONArray. A null, empty or whitespace-only body yields null
 * instead of a parse error, while malformed text throws.
 */
package com.lanvenix.http.converter;

import com.lanvenix.http.cache.Data;

import org.json.JSONArray;

public final class JSONArrayConverter implements IDataConverter<JSONArray> {
    public static final JSONArrayConverter instance = new JSONArrayConverter();

    private JSONArrayConverter() {
    }

    @Override
    public JSONArray convert(Data data) throws Exception {
        final String result = TextConverter.instance.convert(data);
        return result != null && result.trim().length() != 0 ? new JSONArray(result) : null;
    }

}
