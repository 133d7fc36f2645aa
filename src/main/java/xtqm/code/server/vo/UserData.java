/*
 * Adds only a password string to the inherited bean, so binders see it as one more property.
 */
package xtqm.code.server.vo;

/**
 * 协同签名用户注册与管理的用户信息：通用人员信息加密码，以JSON提交
 */
public class UserData extends CommonUser {
    private String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
