/*
 * Plain mutable bean with an implicit no-arg constructor and a getter and setter for each field,
 * the shape JSON binders need to fill it by property name. Nothing is checked or trimmed, each
 * field stays null until it is set, and UserData adds a password on top.
 */
package xtqm.code.server.vo;

/**
 * 协同签名用户注册与管理的用户信息，以JSON提交
 */
public class CommonUser {
    /**
     * Every field is a String, so numeric-looking values such as phone numbers keep their leading
     * zeros.
     */
    private String appId;
    private String userType;
    private String mobilePhoneNumber;
    private String taxpayerCode;
    private String taxCode;
    private String identifyCard;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    public String getTaxpayerCode() {
        return taxpayerCode;
    }

    public void setTaxpayerCode(String taxpayerCode) {
        this.taxpayerCode = taxpayerCode;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    public String getIdentifyCard() {
        return identifyCard;
    }

    public void setIdentifyCard(String identifyCard) {
        this.identifyCard = identifyCard;
    }
}
