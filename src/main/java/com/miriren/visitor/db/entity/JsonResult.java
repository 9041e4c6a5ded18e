/*
 * A generic response envelope: verify carries a sign and desc pair, and data holds the typed
 * payload. Both are public fields that toString prints.
 */
package com.miriren.visitor.db.entity;

import java.io.Serializable;

public class JsonResult<T> implements Serializable {
    public Verify verify;
    public T data;

    public static class Verify implements Serializable {
        public String sign;
        public String desc;
    }

    @Override
    public String toString() {
        return "JsonResult{" +
                "verify=" + verify +
                ", data=" + data +
                '}';
    }
}
