/*
 * Static helpers with no shared state: view lookup by resource name, JSON reads that return null
 * for absent values, Luhn and EAN/GS1 check digits, splitting a string into digits, and string
 * equality that allows nulls. getIntArrayFromString builds the digit arrays the check-digit
 * methods expect.
 */
package com.rentetor.apozept;

import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.json.JSONObject;

public class Helpers
{
    /** Looks for optional component with given name in activity
     *
     * @param componentName
     * @param activity
     * @return Found component or NULL, corresponding to matching ID.*/
    public static View getOptionalComponent(String componentName, AppCompatActivity activity)
    {
        Resources resources = activity.getResources();
        // getIdentifier returns 0 for an unknown id name, which gives null; a known id that is
        // absent from the current layout also yields null.
        int optionalId = resources.getIdentifier(componentName, "id", activity.getPackageName());
        View optionalView = null;
        if (optionalId != 0)
        {
            optionalView = activity.findViewById(optionalId);
        }

        return optionalView;
    }

    public static Integer JsonGetIntegerOrNull(JSONObject jsonObject, String jsonKey) {
        Integer resultValue = null;
        // Integer.MIN_VALUE marks absence, so a key holding exactly that value also returns null.
        Integer intValue = jsonObject.optInt(jsonKey, Integer.MIN_VALUE);
        if (!intValue.equals(Integer.MIN_VALUE)) {
            resultValue = intValue;
        }
        return resultValue;
    }

    public static Double JsonGetDoubleOrNull(JSONObject jsonObject, String jsonKey) {
        Double resultValue = null;
        // Same marker scheme with Double.MIN_VALUE, the smallest positive double, not the most
        // negative one.
        Double doubleValue = jsonObject.optDouble(jsonKey, Double.MIN_VALUE);
        if (!doubleValue.equals(Double.MIN_VALUE)) {
            resultValue = doubleValue;
        }
        return resultValue;
    }


    /**
     * From the right, every second digit is doubled and reduced by 9 when above 9. The input is
     * valid when the total is a multiple of 10, e.g. 79927398713 sums to 70.
     */
    public static boolean checkLuhn(int[] arrayValue)
    {
        boolean result = false;

        int sum = 0;
        int i = 0;
        int digit = 1;
        for (i = 0; i < arrayValue.length; ++i)
        {
            digit = arrayValue[arrayValue.length - i - 1];
            if (i % 2 == 1)
                digit *= 2;

            int tempSum = digit;
            if (digit > 9)
                tempSum = digit - 9;

            sum += tempSum;
        }

        if ((sum % 10) == 0)
            result = true;
        return result;
    }

    /**
     * The rightmost counted digit is doubled because the check digit appended after it takes the
     * undoubled place; with isWeightEan13 the last array element is skipped. The result is (10 -
     * sum % 10) % 10: sum 67 gives 3, sum 70 gives 0.
     */
    public static int getLuhnCheckDigit(int[] digits, boolean isWeightEan13)
    {
        int numLen = digits.length;
        int sum = 0;
        for (int i = 0; i < numLen - (isWeightEan13 ? 1 : 0); ++i)
        {
            int j = numLen - i - 1 - (isWeightEan13 ? 1 : 0);
            int d = digits[j];
            if (i % 2 == 0)
                d *= 2;

            if (d > 9)
                d -= 9;

            sum += d;
        }

        int tmp = sum / 10;
        int checkNumber = (tmp + 1) * 10 - sum;
        checkNumber = checkNumber % 10; //to cover cases when sum is divideable by 10
        return checkNumber;
    }


    /**
     * Weights alternate 3 and 1 from the right, with 3 on the rightmost counted digit; e.g.
     * 4,0,0,6,3,8,1,3,3,3,9,3 sums to 89, giving check digit 1.
     */
    public static int getEanGS1CheckDigit(int[] digits, boolean isWeightEan13)
    {
        int i = digits.length - 1 - (isWeightEan13 ? 1 : 0);

        int sum = 0;

        for (int j = 0; i >= 0; i--, j++)
        {
            int d = digits[i];

            if (j % 2 == 0)
                d *= 3;

            sum += d;
        }

        int tmp = sum / 10;
        int checkNumber = (tmp + 1) * 10 - sum;
        checkNumber = checkNumber % 10; //to cover cases when sum is divideable by 10
        return checkNumber;
    }

    public static int[] getIntArrayFromString(String value)
    {
        int[] arrayValue = new int[value.length()];
        int i = 0;
        for (i = 0; i < value.length(); ++i)
        {
            String nxt = value.substring(i, i+1);
            // A character that is not a digit makes parseInt throw NumberFormatException.
            arrayValue[i] = Integer.parseInt(nxt);
        }
        return arrayValue;
    }

    public static boolean stringValueEquals(String firstString, String secondString)
    {
        if (firstString == null)
        {
            return secondString == null ? true : false;
        }
        else
        {
            if (secondString == null)
                return false;
            return firstString.equals(secondString);
        }
    }
}
