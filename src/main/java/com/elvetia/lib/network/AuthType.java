package com.elvetia.lib.network;

//认证类型
public enum AuthType {
    /**
     * Each biometric kind has one registration constant and one verification constant.
     */
    VOICE_REG,//声纹注册
    VOICE_VERIFY,//声纹验证
    FACE_REG,//人脸注册
    FACE_VERIFY,//人脸验证
    COMPLEX_REG,//复合认证
    COMPLEX_VERIFY//复合验证
}
