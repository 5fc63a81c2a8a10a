/*
 * Reads the whole body as text through TextConverter and wraps it in a JSONTokener, leaving the
 * actual JSON parsing to the caller.
 */
package com.lanvenix.http.converter;

import com.lanvenix.http.cache.Data;

import org.json.JSONTokener;

class GenericJSONConverter implements IDataConverter<JSONTokener> {
    static GenericJSONConverter instance = new GenericJSONConverter();

    @Override
    public JSONTokener convert(Data data) throws Exception {
        final String result = TextConverter.instance.convert(data);
        return new JSONTokener(result);
    }

}
