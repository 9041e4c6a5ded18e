/*
 * Holds one administrative-division entry: its id, code, full and short names, the parent
 * division's code, pinyin forms, type, rank and status, plus a choose flag for selection.
 * Implementing IPickerViewData lets the Android-PickerView picker show the entry by its full name.
 * The field constructor fills every field except choose, which starts false and changes only
 * through setChoose.
 */
package com.miriren.visitor.db.entity;

import com.contrarywind.interfaces.IPickerViewData;

/**
 * 行政区划
 */
public class XzqhInfo implements IPickerViewData {
    /**
     * Package-private and long, unlike the private int xzqhId; the two are set separately and
     * nothing here links them.
     */
    long id;
    private int xzqhId;
    private String xzqhDm;
    //行政区划名称：全称
    private String xzqhMc;
    //上级行政区划代码
    private String sjXzqhDm;
    /**
     * status and xzqhRank are plain ints with no range check; a new instance holds 0 for both.
     */
    private int status;

    /**
     * 行政区划类型
     */
    private int xzqhType;
    private String charName;
    //拼音
    private String pinyin;

    //仅第一字母拼音
    private String pinyinJc;
    //简称
    private String xzqhMcJc;
    //行政区划等级
    private int xzqhRank;

    /**
     * Selection state that the field constructor does not take; getChoose and isChoose both return
     * it.
     */
    private boolean choose;
    /**
     * Leaves every field 0, null or false, so getPickerViewText returns null until setXzqhMc is
     * called.
     */
    public XzqhInfo() {
    }

    public String getCharName() {
        return charName;
    }

    public boolean getChoose() {
        return choose;
    }

    public long getId() {
        return id;
    }

    /**
     * Required by IPickerViewData. Returns the full name xzqhMc, not the short form xzqhMcJc, and null when
     * the full name was never set.
     */
    @Override
    public String getPickerViewText() {
        return xzqhMc;
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getPinyinJc() {
        return pinyinJc;
    }

    public String getSjXzqhDm() {
        return sjXzqhDm;
    }

    public int getStatus() {
        return status;
    }

    public String getXzqhDm() {
        return xzqhDm;
    }

    public int getXzqhId() {
        return xzqhId;
    }

    public String getXzqhMc() {
        return xzqhMc;
    }

    public String getXzqhMcJc() {
        return xzqhMcJc;
    }

    public int getXzqhRank() {
        return xzqhRank;
    }

    public int getXzqhType() {
        return xzqhType;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setCharName(String charName) {
        this.charName = charName;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public void setPinyinJc(String pinyinJc) {
        this.pinyinJc = pinyinJc;
    }

    public void setSjXzqhDm(String sjXzqhDm) {
        this.sjXzqhDm = sjXzqhDm;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setXzqhDm(String xzqhDm) {
        this.xzqhDm = xzqhDm;
    }

    public void setXzqhId(int xzqhId) {
        this.xzqhId = xzqhId;
    }

    public void setXzqhMc(String xzqhMc) {
        this.xzqhMc = xzqhMc;
    }

    public void setXzqhMcJc(String xzqhMcJc) {
        this.xzqhMcJc = xzqhMcJc;
    }

    public void setXzqhRank(int xzqhRank) {
        this.xzqhRank = xzqhRank;
    }

    public void setXzqhType(int xzqhType) {
        this.xzqhType = xzqhType;
    }

    /**
     * Copies each argument into the field of the same name without checks; selection state must be
     * set afterwards with setChoose.
     */
    public XzqhInfo(long id, int xzqhId, String xzqhDm, String xzqhMc,
            String sjXzqhDm, int status, int xzqhType, String charName,
            String pinyin, String pinyinJc, String xzqhMcJc, int xzqhRank) {
        this.id = id;
        this.xzqhId = xzqhId;
        this.xzqhDm = xzqhDm;
        this.xzqhMc = xzqhMc;
        this.sjXzqhDm = sjXzqhDm;
        this.status = status;
        this.xzqhType = xzqhType;
        this.charName = charName;
        this.pinyin = pinyin;
        this.pinyinJc = pinyinJc;
        this.xzqhMcJc = xzqhMcJc;
        this.xzqhRank = xzqhRank;
    }

}
