// Stand-in for the open_file plug-in's JsonUtil: an object as JSON, through Gson.
package com.crazecoder.openfile.utils;

import com.google.gson.Gson;

public class JsonUtil {
    public static String toJson(Object object) {
        return new Gson().toJson(object);
    }
}
