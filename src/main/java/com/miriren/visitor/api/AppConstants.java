/*
 * Groups the app's fixed values: int codes for list, detail and QR code kinds, text states for
 * company applications, and three enums whose Gson names equal their code strings. With those
 * names the server's "0", "1" or "2" is read straight into a constant. The int groups reuse the
 * values 1 to 3, so a value only means something together with the screen or field that reads it.
 */
package com.miriren.visitor.api;

import com.google.gson.annotations.SerializedName;
import com.miriren.visitor.R;

/**
 * 常量：角色、访问期限类型、审批状态、列表类型和二维码类型。枚举在 JSON 中以 code 表示。
 */
public class AppConstants {

    // 访问列表类型（VisitListFragment、InterviewRecordAdapter）
    public static final int DEFAULT_DATA = 0;
    /**
     * TYPE_ALL, TYPE_INTERVIEWED and TYPE_COMPANY share the values 1 to 3 with the detail and QR
     * code groups below, so only the reader's context tells them apart.
     */
    public static final int TYPE_ALL = 1;
    public static final int TYPE_INTERVIEWED = 2;
    public static final int TYPE_COMPANY = 3;

    // 申请详情类型（ApplyDetailActivity）
    public static final int TYPE_VISIT_RECORD = 1;
    public static final int TYPE_VISIT_ME = 2;
    public static final int TYPE_MY_VISIT = 3;

    // 二维码类型
    public static final int BITMAP_TYPE_HOME = 1;
    public static final int BITMAP_TYPE_PROFILE = 2;
    public static final int BITMAP_TYPE_VISIT = 3;

    // 公司申请状态（ApplyInfo.state）
    public static final String WAIT_AUDIT = "0";
    /**
     * These states are Strings, like ApplyInfo.state, so they must be compared with equals and not
     * with ==.
     */
    public static final String APPLY_PASS = "1";

    /**
     * 用户角色；level 越高权限越大
     */
    public enum UserRole {
        @SerializedName("1")
        STAFF("1", 1, "员工"),
        @SerializedName("2")
        FRONT("2", 2, "前台"),
        @SerializedName("3")
        MANAGE("3", 3, "管理员");

        private final String code;
        /**
         * level follows the declaration order (STAFF 1 < FRONT 2 < MANAGE 3), so comparing levels
         * ranks roles without relying on ordinal().
         */
        private final int level;
        private final String stringValue;

        UserRole(String code, int level, String stringValue) {
            this.code = code;
            this.level = level;
            this.stringValue = stringValue;
        }

        public String getCode() {
            return code;
        }

        public int getLevel() {
            return level;
        }

        public String getStringValue() {
            return stringValue;
        }

        /** The picker shows this text. */
        @Override
        public String toString() {
            return stringValue;
        }
    }

    /**
     * 访问期限：限定时段或不限期
     */
    public enum DateType {
        @SerializedName("1")
        LIMIT_PERIOD("1"),
        @SerializedName("2")
        INDEFINITE("2");

        private final String code;

        DateType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * 访问申请的审批状态
     */
    public enum ApplyStatus {
        @SerializedName("0")
        APPLYING("0", "待审批", R.color.status_applying),
        @SerializedName("1")
        APPLYSUCCESS("1", "已通过", R.color.status_success),
        @SerializedName("2")
        APPLYFAIL("2", "已拒绝", R.color.status_fail);

        private final String code;
        private final String stringValue;
        /**
         * colorValue holds an R.color id rather than an ARGB value, so it must be resolved through
         * a Context before painting.
         */
        private final int colorValue;

        ApplyStatus(String code, String stringValue, int colorValue) {
            this.code = code;
            this.stringValue = stringValue;
            this.colorValue = colorValue;
        }

        public String getCode() {
            return code;
        }

        public String getStringValue() {
            return stringValue;
        }

        /** A color resource id. */
        public int getColorValue() {
            return colorValue;
        }
    }
}
