package com.miriren.visitor.utils.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.db.entity.PageInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Turns the server's answers ({"verify":{"sign":..,"desc":..},"data":..}) into JsonResult. An
 * answer that is not such JSON gives sign "error", so callers can always read verify.
 */
public class JsonUtils {

    private static final Gson gson = new Gson();

    public static Gson gson() {
        return gson;
    }

    /** data is one T. */
    public static <T> JsonResult<T> parseResult(String json, Class<T> cls) {
        return parse(json, TypeToken.getParameterized(JsonResult.class, cls).getType());
    }

    /** data is a page of T. */
    public static <T> JsonResult<PageInfo<T>> parsePageResult(String json, Class<T> cls) {
        Type page = TypeToken.getParameterized(PageInfo.class, cls).getType();
        return parse(json, TypeToken.getParameterized(JsonResult.class, page).getType());
    }

    /** data is a list of T. */
    public static <T> JsonResult<ArrayList<T>> parseList(String json, Class<T> cls) {
        Type list = TypeToken.getParameterized(ArrayList.class, cls).getType();
        return parse(json, TypeToken.getParameterized(JsonResult.class, list).getType());
    }

    private static <R> JsonResult<R> parse(String json, Type type) {
        JsonResult<R> result = null;
        try {
            result = gson.fromJson(json, type);
        } catch (JsonParseException e) {
            // handled below as an unreadable answer
        }
        if (result == null || result.verify == null) {
            result = new JsonResult<>();
            result.verify = new JsonResult.Verify();
            result.verify.sign = "error";
            result.verify.desc = "数据解析失败";
        }
        return result;
    }
}
