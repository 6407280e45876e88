package com.rentetor.apozept;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils
{
    /**
     * Parses an ISO 8601 date time such as "2018-05-04T13:45:10.123Z" or
     * "2018-05-04T13:45:10+02:00", with or without milliseconds.
     * @return the date, or null for an empty or unreadable text. */
    public static Date parseIso8601DateTime(String text)
    {
        if (text == null || text.length() == 0)
            return null;

        // SimpleDateFormat's Z wants +0200: "Z" and "+02:00" are brought to that form.
        String value = text.replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ"};
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(value);
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }
}
