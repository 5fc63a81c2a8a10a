/*
 * Builds form-encoded name=value strings joined with "&", as used by setPostParameters.
 */
package com.lanvenix.http.javanet;

import com.lanvenix.http.HttpUtil;
import com.lanvenix.http.NameValuePair;

import java.util.List;

public final class JavaNetUtils 
{
	private static final String PARAMETER_SEPARATOR = "&";
	private static final String NAME_VALUE_SEPARATOR = "=";
	
	public static String format(final List<NameValuePair> parameters)
	{
		// Uses the same ISO-8859-1 default that setPostParameters passes explicitly.
		return format(parameters, "ISO-8859-1");
	}
	
	/**
	 * Builds a URL-encoded name=value&amp;name=value string from the parameters.
	 */
    public static String format(final List<NameValuePair> parameters, final String encoding) 
    {
        final StringBuilder result = new StringBuilder();
        // The list must not be null. An empty list returns "".
        for (final NameValuePair parameter : parameters) 
        {
            final String encodedName = HttpUtil.urlEncode(parameter.getName(), encoding);
            final String value = parameter.getValue();
            // A null value becomes an empty value, so ("c",null) yields "c=".
            final String encodedValue = value != null 
            	? HttpUtil.urlEncode(value, encoding) : "";
            
            // The separator goes only before the second and later pairs, so ("a","1"),("b","2")
            // gives "a=1&b=2" with no leading or trailing "&".
            if (result.length() > 0)
            {
                result.append(PARAMETER_SEPARATOR);
            }
            
            result.append(encodedName);
            result.append(NAME_VALUE_SEPARATOR);
            result.append(encodedValue);
        }
        
        return result.toString();
    }
}
