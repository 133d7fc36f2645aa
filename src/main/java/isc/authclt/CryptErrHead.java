package isc.authclt;

/**
 * 错误码定义接口(AuthClient与CryptPro实现；错误信息见CryptError)
 */
public interface CryptErrHead {
}
