/*
 * Reads the whole response body into a String through the data's InputStreamReader, so the
 * character decoding comes from that reader. The reader is closed even when reading fails.
 */
package com.lanvenix.http.converter;

import com.lanvenix.http.cache.Data;
import com.lanvenix.http.cache.DataUtils;

import java.io.IOException;
import java.io.InputStreamReader;

public final class TextConverter implements IDataConverter<String> {
    public static final TextConverter instance = new TextConverter();

    private TextConverter() {
    }

    @Override
    public String convert(Data data) throws Exception {
        InputStreamReader reader = null;
        try {
            reader = data.getInputStreamReader();
            // An empty body yields an empty string, since the first read already returns -1.
            return readInput(reader);
        } finally {
            DataUtils.closeStream(reader);
        }
    }

    private static String readInput(InputStreamReader reader) throws IOException {
        final StringBuilder out = new StringBuilder();
        // This size only bounds each read; the StringBuilder keeps growing, so the entire body
        // still ends up in memory.
        int SIZE_COMPATIBLE_WITH_LOW_TECH_PHONE = 2048;
        final char[] chunk = new char[SIZE_COMPATIBLE_WITH_LOW_TECH_PHONE];
        // -1 marks end of stream. At most 2048 chars come per call, so a 5000-char body needs at
        // least three reads.
        int charsRead = reader.read(chunk, 0, SIZE_COMPATIBLE_WITH_LOW_TECH_PHONE);
        while (charsRead != -1) {
            out.append(chunk, 0, charsRead);
            charsRead = reader.read(chunk, 0, SIZE_COMPATIBLE_WITH_LOW_TECH_PHONE);
        }
        return out.toString();
    }

}
