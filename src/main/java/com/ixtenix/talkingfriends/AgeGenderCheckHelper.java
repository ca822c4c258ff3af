/*
 * Reads the stored JSON named "jsonResponse" through Util.JSONToObj, which Jackson maps onto the
 * nested uD object, and answers whether its aGBY or aGG field is present. Each check parses the
 * data again; a missing field, a null result or an IOException gives false.
 */
package com.ixtenix.talkingfriends;

import android.content.Context;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;

import org.codehaus.jackson.annotate.JsonProperty;

public class AgeGenderCheckHelper implements NonObfuscatable {

    @JsonProperty("uD")
    public UserData uD = new UserData();

    public static boolean canPassAge(Context context)
    {
        try {
            AgeGenderCheckHelper jsonObject = Util.JSONToObj(context, "jsonResponse", AgeGenderCheckHelper.class);
            // Only presence matters: any non-null string, whatever its content, returns true.
            if (jsonObject != null && jsonObject.uD != null && jsonObject.uD.aGBY != null) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean canPassGender(Context context)
    {
        try {
            AgeGenderCheckHelper jsonObject = Util.JSONToObj(context, "jsonResponse", AgeGenderCheckHelper.class);
            if (jsonObject != null && jsonObject.uD != null && jsonObject.uD.aGG != null) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static class UserData implements NonObfuscatable {

        @JsonProperty("aGBY")
        public String aGBY = null;

        @JsonProperty("aGG")
        public String aGG = null;
    }
}
