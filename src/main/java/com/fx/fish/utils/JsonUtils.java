/*
 * Converts Java lists and maps into org.json arrays and objects, and reads single fields out of
 * JSON text. getJsonArrayByList and getJsonObjectByMap call each other for nested List and Map
 * values. Strings, Booleans, Integers, Longs, Floats and Doubles are stored as they are, and null
 * becomes JSONObject.NULL. Any other value goes to getJsonByObject, which parses its toString()
 * text. Each field getter parses the whole text again on every call and returns a fixed fallback
 * when parsing fails.
 */
package com.fx.fish.utils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json解析工具类
 */

public class JsonUtils {
    /**
     * 创建json对象
     * @param object
     * @return
     */
    public static JSONObject getJsonByObject(Object object){
        // Gives fields only when the object's text is a JSON object; otherwise the parse error is
        // printed and an empty object is returned. A null argument throws NullPointerException,
        // which is not caught here.
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * 创建json数组
     * @param list
     * @return
     */
    public static JSONArray getJsonArrayByList(List list){
        JSONArray jsonArray = new JSONArray();
        // Null and empty lists both give an empty array.
        if(list==null||list.isEmpty())
            return jsonArray;
        for (Object object : list){
            // The checks run in this order. An unlisted type such as Short takes the last branch:
            // a Short 5 has text "5", which is not a JSON object, so that element becomes an empty
            // object.
            if(object instanceof List)
                jsonArray.put(getJsonArrayByList((List) object));
            else if(object instanceof Map)
                jsonArray.put(getJsonObjectByMap((Map) object));
            else if(object instanceof Boolean)
                jsonArray.put(object);
            else if(object instanceof String)
                jsonArray.put(object);
            else if(object instanceof Integer)
                jsonArray.put(object);
            else if(object instanceof Long)
                jsonArray.put(object);
            else if(object instanceof Float)
                jsonArray.put(object);
            else if(object instanceof Double)
                jsonArray.put(object);
            else if(object == null)
                jsonArray.put(JSONObject.NULL);
            else
                jsonArray.put(getJsonByObject(object));//其他对象
        }

        return jsonArray;
    }

    /**
     * 创建json对象
     * @param value
     * @return
     */
    public static JSONObject getJsonObjectByMap(Map<String,Object> value){
        JSONObject jsonObject = new JSONObject();
        // Null and empty maps both give an empty object.
        if(value==null||value.isEmpty())
            return jsonObject;
        // One JSONException, such as put rejecting a NaN or infinite Float or Double, ends the
        // whole loop. The object is then returned holding only the keys added before it.
        try {
            for(String key : value.keySet()){
                Object object = value.get(key);
                if(object instanceof List)
                    jsonObject.put(key,getJsonArrayByList((List) object));
                else if(object instanceof Map)
                    jsonObject.put(key,getJsonObjectByMap((Map) object));
                else if(object instanceof Boolean)
                    jsonObject.put(key,(boolean)object);
                else if(object instanceof String)
                    jsonObject.put(key,object.toString());
                else if(object instanceof Integer)
                    jsonObject.put(key,(int)object);
                else if(object instanceof Long)
                    jsonObject.put(key,(long)object);
                else if(object instanceof Float)
                    jsonObject.put(key,(float)object);
                else if(object instanceof Double)
                    jsonObject.put(key,(double)object);
                else if(object == null)
                    jsonObject.put(key,JSONObject.NULL);
                else {
                    // Nested values of other types are parsed from their toString() text, as in
                    // getJsonByObject.
                    jsonObject.put(key, getJsonByObject(object));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
    /**
     * 获取字符串值的字段
     * @param result
     * @param filed
     * @return
     */
    public static String getFiledData(String result,String filed){
        try {
            // optString returns "" for a missing key and turns non-string values into their text.
            // The "" below is reached only when result is not valid JSON.
            return new JSONObject(result).optString(filed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * 获取int类型的字段
     * @param result
     * @param filed
     * @return
     */
    public static int getIntFiledData(String result,String filed){
        try {
            // optInt gives 0 for a missing or non-numeric field, so -1111 marks only a parse
            // failure of the whole text.
            return new JSONObject(result).optInt(filed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1111;
    }

    /**
     * 获取boolean类型的字段
     * @param result
     * @param filed
     * @return
     */
    public static boolean getBooleanFiledData(String result,String filed){

        try {
            // optBoolean gives false for a missing field, so false alone does not tell a parse
            // failure apart.
            return new JSONObject(result).optBoolean(filed);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 获取long类型的字段
     * @param result
     * @param filed
     * @return
     */
    public static long getLongFiledData(String result,String filed){

        try {
            // optLong gives 0 for a missing field, the same as the fallback below.
            return new JSONObject(result).optLong(filed);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 0;
    }
}
