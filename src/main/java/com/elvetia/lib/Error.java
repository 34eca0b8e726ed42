/*
 * Pairs an integer error code with a readable description and holds the table of codes the SDK
 * reports. The one-argument constructor looks the text up in errorDescription, while the
 * two-argument one stores the caller's text as given, so that text need not match the table.
 * Inside this package the simple name Error refers to this class rather than java.lang.Error,
 * because types in the same package take precedence over the implicit java.lang import.
 */
package com.elvetia.lib;

import java.util.Locale;

public final class Error {
    /**
     * Both fields are public and mutable; changing errorCode afterwards does not refresh
     * errorDescription.
     */
    public int errorCode;
    public String errorDescription;

    public Error(int code) {
        // Sets the code first, then derives the description from it, so new Error(604) carries the
        // face-not-passed text.
        this.errorCode = code;
        this.errorDescription = errorDescription(code);
    }

    /**
     * Keeps description as given, even null or text that differs from the table entry for code.
     */
    public Error(int code, String description) {
        this.errorCode = code;
        this.errorDescription = description;
    }

    @Override
    public String toString() {
        // Prints the description followed by the code in parentheses, so new Error(2002) gives the
        // network message and then (2002); a null description prints as null, and %d is formatted
        // with the default locale's digits.
        return String.format(Locale.getDefault(),"%s(%d)", errorDescription, errorCode);
    }

    /**
     * ERROR_DEFAULT_CODE and FOS_ERROR_UNKNOWN are the only constants here without their own case
     * in errorDescription; both get the unknown-error text.
     */
    public static final int ERROR_DEFAULT_CODE = 2000;
    // 网络原因, 超时 或 失败
    public static final int ERROR_NETWORK_TIMEOUT = 2001;
    public static final int ERROR_NETWORK = 2002;
    // 录音失败.
    public static final int FOS_ERROR_AUDIO = 2003;
    /**
     * Shares the too-short recording message with FOS_ERROR_RECORD_TIME_SHORT (1412).
     */
    public static final int FOS_ERROR_AUDIO_SHORT = 2007;
    // 客户端错误
    public static final int FOS_ERROR_CLIENT = 2004;
    // 摄像机错误.
    public static final int FOS_ERROR_VIDEO = 2006;

    // 解析服务器返回数据失败
    public static final int FOS_ERROR_PARSE = 1001;
    // 服务器数据不完整，没有session id
    public static final int FOS_ERROR_SESSION_ID_NOT_FIND = 1002;
    // 服务器数据不完整，没有text
    public static final int FOS_ERROR_TEXT_NOT_FIND = 1003;
    // 服务器数据不完整，没有code
    public static final int FOS_ERROR_CODE_NOT_FIND = 1005;
    // 服务器响应无法解析，无效JSON
    public static final int FOS_ERROR_BAD_JSON = 1007;
    // 没有发送数据.
    public static final int FOS_ERROR_NO_DATA_SENT = 1008;
    // 忙
    public static final int FOS_ERROR_BUSY = 1009;
    // 已取消.
    public static final int FOS_ERROR_CANCELED = 1010;
    // 未知错误
    public static final int FOS_ERROR_UNKNOWN = 1011;
    // 非法状态
    public static final int FOS_ERROR_ILLEGAL_STATUS = 1012;
    // 未准备好，需要先调用相应的prepare方法
    public static final int FOS_ERROR_NOT_PREPARED = 1102;

    // 录音时间太短
    public static final int FOS_ERROR_RECORD_TIME_SHORT = 1412;
    // 录音时间太长
    public static final int FOS_ERROR_RECORD_TIME_LONG = 1413;

    // 数字内容不符
    public static final int FOS_ERROR_DIGITS_NOT_MATCH = 104;
    // 参数缺失
    public static final int FOS_ERROR_WRONG_ARGS = 501;

    // 人脸认证不通过.
    public static final int FOS_ERROR_FACE_NOT_PASS = 604;
    // 人脸模型未注册.
    public static final int FOS_ERROR_NO_FACE_MODEL = 603;
    // 未采集到有效图片,请重新尝试
    public static final int FOS_ERROR_FACE_COLLECT = 601;
    // 未检测到人脸图像,请重新尝试
    public static final int FOS_ERROR_NO_FACE = 602;
    // 疑似马甲注册
    public static final int FOS_ERROR_WAISTCOAT_REG = 606;

    // 声纹认证不通过.
    public static final int FOS_ERROR_SPEAKER_NOT_PASS = 303;
    // 声纹未注册.
    public static final int FOS_ERROR_NO_SPEAKER_MODEL = 301;

    // 用户已注册.
    public static final int FOS_ERROR_MODEL_EXISTS = -3;

    /**
     * Both have cases in errorDescription: 701 maps to the compound authentication failed text and
     * 702 to the voiceprint or face not registered text.
     */
    public static final int FOS_ERROR_AUTH_NOT_PASS = 701;
    public static final int FOS_ERROR_NO_VOICEORFACE_MODEL = 702;



    /**
     * Maps a code to its fixed Chinese text through the switch; any code without a case, such as 0
     * or any negative value other than -3, yields the unknown-error text. Case labels must be
     * distinct constants, so a new constant that reuses an existing value cannot get a case of its
     * own without a compile error.
     */
    public static String errorDescription(int code) {
        String description;
        switch (code) {
            // Timeout and general network failure share one message.
            case ERROR_NETWORK_TIMEOUT:
            case ERROR_NETWORK:
                description = "网络不给力,请重新尝试";
                break;

            case FOS_ERROR_AUDIO:
                description = "录音失败.";
                break;
            case FOS_ERROR_VIDEO:
                description = "摄像机错误.";
                break;

            case FOS_ERROR_CLIENT:
                description = "客户端错误.";
                break;
            case FOS_ERROR_WRONG_ARGS:
                description = "参数缺失.";
                break;
            case FOS_ERROR_PARSE:
                description = "没有解析到数据.";
                break;
            case FOS_ERROR_BAD_JSON:
                description = "服务器响应无法解析（无效JSON）.";
                break;
            case FOS_ERROR_SESSION_ID_NOT_FIND:
                description = "服务器数据不完整（没有session id）.";
                break;
            case FOS_ERROR_TEXT_NOT_FIND:
                description = "服务器数据不完整（没有text）.";
                break;
            case FOS_ERROR_CODE_NOT_FIND:
                description = "服务器数据不完整（没有code）.";
                break;
            case FOS_ERROR_BUSY:
                description = "引擎忙.";
                break;
            case FOS_ERROR_CANCELED:
                description = "已取消.";
                break;
            case FOS_ERROR_MODEL_EXISTS:
                description = "用户已注册.";
                break;
            case FOS_ERROR_NO_DATA_SENT:
                description = "没有发送数据.";
                break;

            case FOS_ERROR_ILLEGAL_STATUS:
                description = "非法状态.";
                break;

            case FOS_ERROR_NOT_PREPARED:
                description = "未准备好，需要先调用相应的prepare方法.";
                break;

            case FOS_ERROR_NO_SPEAKER_MODEL:
                description = "用户声纹未注册.";
                break;

            case FOS_ERROR_NO_FACE_MODEL:
                description = "用户人脸未注册.";
                break;

            case FOS_ERROR_SPEAKER_NOT_PASS:
                description = "声纹认证不通过.";
                break;

            case FOS_ERROR_FACE_NOT_PASS:
                description = "人脸认证不通过.";
                break;

            case FOS_ERROR_FACE_COLLECT:
                description = "未采集到有效图片,请重新尝试";
                break;

            case FOS_ERROR_NO_FACE:
                description = "未检测到人脸图像,请重新尝试";
                break;

            case FOS_ERROR_AUTH_NOT_PASS:
                description = "复合认证不通过.";
                break;

            case FOS_ERROR_NO_VOICEORFACE_MODEL:
                description = "声纹或人脸未注册.";
                break;

            case FOS_ERROR_RECORD_TIME_SHORT:
            // Two codes, 1412 and 2007, share the too-short message.
            case FOS_ERROR_AUDIO_SHORT:
                description = "录音太短,请重新尝试";
                break;

            case FOS_ERROR_RECORD_TIME_LONG:
                description = "录音太长,请重新尝试";
                break;

            case FOS_ERROR_DIGITS_NOT_MATCH:
                description = "数字内容不符,请重新尝试";
                break;
            case FOS_ERROR_WAISTCOAT_REG:
                description = "疑似马甲注册.";
                break;
            // Reached by 2000, 1011 and every other code not listed above.
            default:
                description = "未知错误.";
        }
        return description;
    }

}
