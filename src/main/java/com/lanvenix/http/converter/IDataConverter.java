package com.lanvenix.http.converter;

import com.lanvenix.http.cache.Data;

/**
 * Turns the data of a response, a cache entry or an asset into a Result.
 */
public interface IDataConverter<T> {
    T convert(Data data) throws Exception;
}
