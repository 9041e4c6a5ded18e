/*
 * A serializable pair of a numeric type id and its text content. The no-argument constructor
 * leaves typeId at 0 and content null.
 */
package com.miriren.visitor.db.entity;

import java.io.Serializable;

public class ConfigInfo implements Serializable {
    /**
     * A fixed version id keeps serialized copies readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    long typeId;
    String content;

    public ConfigInfo(long typeId, String content) {
        this.typeId = typeId;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public long getTypeId() {
        return typeId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTypeId(long typeId) {
        this.typeId = typeId;
    }

    public ConfigInfo() {
        super();
    }
}
