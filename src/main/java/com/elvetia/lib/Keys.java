/*
 * Shared string constants used as map keys and literal values across the SDK, grouped by their
 * comments into user attributes, response fields, face-check states and flags. As compile-time
 * constants they are copied into each class that reads them, so changing a value needs those
 * classes recompiled.
 */
package com.elvetia.lib;

public class Keys {
    //用户属性
    public static final String NAME = "name";
    public static final String PICTURE = "picture";
    public static final String COMPANY = "company";
    public static final String DEPART = "depart";
    public static final String PHONE = "phone";

    public static final String CODE = "code";
    public static final String MSG = "msg";

    /**
     * POSTURE and ALIVENESS have no comment, unlike the five face states that follow.
     */
    public static final String POSTURE = "posture";
    public static final String BRIGHT = "bright";// 过亮
    public static final String DARK = "dark";// 过暗
    public static final String MOUTH = "mouth";// 张嘴
    public static final String AREA_SMALL = "area_small";// 脸太小
    public static final String AREA_LARGE = "area_large";// 脸太大
    public static final String MOVEMENT = "movement";// 脸在动
    public static final String ALIVENESS = "aliveness";

    public static final String JSON_OBJECT = "jsonObject";
    public static final String RAW_JSON_STRING = "rawJSONString";
    public static final String SERVER = "server";

    public static final String AUTH_TYPE = "authType";
    public static final String DIGITS = "digits";
    public static final String REGISTER_TYPE = "registerType";
    public static final String FACE_STATUS = "faceStatus";
    /**
     * Key spelling varies between snake_case, as in is_range, and camelCase, as in faceNum; a
     * string key matches only its exact text, so keep each value as written when renaming a field.
     */
    public static final String IS_RANGE = "is_range";//是否设置了活体校验范围
    public static final String IS_MULTI_FACE = "is_multi_face";//是否设置了多人脸校验
    public static final String IS_DETECTED_FACE = "is_detected_face";//是否设置了是否检测到本人校验
    public static final String FACE_NUM = "faceNum";//设置了多人脸校验的数量

    public static final String ERROR = "error";

    public static final String INDEX = "index";
    /**
     * SUCCESS and USER_MODEL_VISITOR both hold 0, so comparing a value with one of them cannot
     * tell the two meanings apart.
     */
    public static final String SUCCESS = "0";
    public static final String USER_MODEL_USER = "1";//非访客
    public static final String USER_MODEL_VISITOR = "0";//访客
    /**
     * Capitalised True; an equals comparison will not match true or TRUE.
     */
    public static final String TRUE = "True";
    public static final String FACE_LOG = "logFace";
    public static final String FLAG = "flag";
    public static final String FACE_COUNT = "faceCount";
    public static final String KEY_SHOW_TIME = "show_time";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String KEY_STEP = "step";
}
