/*
 * Parses the response text into a JSONObject. A null, empty or whitespace-only body yields null
 * instead of a parse error, while malformed text throws.
 */
package com.lanvenix.http.converter;

import com.lanvenix.http.cache.Data;

import org.json.JSONObject;

public final class JSONObjectConverter implements IDataConverter<JSONObject> {
    public static final JSONObjectConverter instance = new JSONObjectConverter();

    private JSONObjectConverter() {
    }

    @Override
    public JSONObject convert(Data data) throws Exception {
        final String result = TextConverter.instance.convert(data);
        return result != null && result.trim().length() != 0 ? new JSONObject(result) : null;
    }

}
