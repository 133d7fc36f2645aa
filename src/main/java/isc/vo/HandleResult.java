/*
 * Carries the outcome of a crypto operation: an error code and message, plus optional string,
 * byte, random-number, serial-number and length results. Constructors derive the message from
 * CryptError for the given code. Every setter returns this, so a result can be built in one
 * chained expression. isError treats any nonzero code as failure.
 */
package isc.vo;

import isc.authclt.CryptError;

import java.math.BigInteger;

/**
 * 方法执行后的返回结果封装类
 */
public class HandleResult {
    private int errCode = 0;
    private String errMsg = "";
    private String strResult="";
    private String serverRandom="";
    private String serialNumber="";
    private byte[] bResult;
    private BigInteger bigIntegerRandom;

    /**
     * Held as a one-element array that getLenResult hands out directly, so a caller writing
     * element 0 changes this result's length; setLenResult writes the same slot.
     */
    public int[] lenResult = new int[1];

    public HandleResult(int errCode) {
        this.errCode = errCode;
        this.errMsg = CryptError.Crypt_GetErrorMsg(errCode);
    }
    public HandleResult(int errCode, String errMsg) {
        this.errCode = errCode;
        // The caller's text comes first; for example, errMsg "open" with code 5 gives "open--"
        // followed by CryptError's message for 5.
        this.errMsg = errMsg + "--" + CryptError.Crypt_GetErrorMsg(errCode);
    }
    public HandleResult(int errCode, String errMsg,String strResult) {
        this(errCode, errMsg);
        this.strResult=strResult;
    }

    public BigInteger getBigIntegerRandom() {
        return bigIntegerRandom;
    }

    public HandleResult setBigIntegerRandom(BigInteger bigIntegerRandom) {
        this.bigIntegerRandom = bigIntegerRandom;
        return this;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public HandleResult setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public int[] getLenResult() {
        return lenResult;
    }

    public HandleResult setLenResult(int lenResult) {
        this.lenResult[0] = lenResult;
        return this;
    }
    public String getStrResult() {
        return strResult;
    }

    public HandleResult setStrResult(String strResult) {
        this.strResult = strResult;
        return this;
    }

    public String getServerRandom() {
        return serverRandom;
    }

    public HandleResult setServerRandom(String serverRandom) {
        this.serverRandom = serverRandom;
        return this;
    }

    public int getErrCode() {
        return errCode;
    }

    /**
     * Only the code changes here; errMsg keeps whatever text the constructor or setErrMsg put
     * there.
     */
    public HandleResult setErrCode(int errCode) {
        this.errCode = errCode;
        return this;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public HandleResult setErrMsg(String errMsg) {
        this.errMsg = errMsg;
        return this;
    }

    public byte[] getbResult() {
        return bResult;
    }

    public HandleResult setbResult(byte[] bResult) {
        this.bResult = bResult;
        return this;
    }
    public boolean isError(){
        return this.errCode!=0;
    }
}
