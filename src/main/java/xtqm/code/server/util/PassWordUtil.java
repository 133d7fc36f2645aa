/*
 * Derives the login password digest as base64(SM3(base64(SM3(password)) + ";" + loginId)), so the
 * same password gives different results for different login ids.
 */
package xtqm.code.server.util;

import isc.authclt.IscJcrypt;

/**
 * 密码的加密工具类，登录时的验密算法
 */
public class PassWordUtil {
    public static String getEncPassword(String password,String loginId){
        byte[] sm3Password1 = SM3.digest(password);
        String base64Password2 =new IscJcrypt().byteTobase64(sm3Password1);
        String data=base64Password2+";"+loginId;
        byte[] sm3Password3 = SM3.digest(data);
        String encPassword =new IscJcrypt().byteTobase64(sm3Password3);
        return  encPassword;
    }
}
