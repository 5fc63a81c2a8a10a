/*
 * Returns the given data itself, after first calling its getBytes method.
 */
package com.lanvenix.http.converter;

import com.lanvenix.http.cache.Data;

public class IdentityConverter implements IDataConverter<Data> {
    @Override
    public Data convert(Data data) {
        data.getBytes();
        return data;
    }
}
