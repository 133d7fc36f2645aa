/*
 * Service contract for cryptographic operations carried out over a socket: handshakes, signing and
 * verifying, symmetric encryption, envelopes, random numbers, digests and certificate queries,
 * plus byte, Base64, hex and time conversions. Most operations take a SocketDataAbstract and
 * return a HandleResult. Each operation carries ISCMethodInfo, which gives a description and
 * sometimes a socketDataGetType or an openDevice flag, and TargetExceptionMsg, which gives a
 * numeric code.
 */
package isc.services;

import isc.pool.socket.handle.annotations.ISCMethodInfo;
import isc.pool.socket.handle.annotations.ServerRandom;
import isc.pool.socket.handle.annotations.TargetExceptionMsg;
import isc.pool.socket.handle.enums.SocketDataGetTypeEnum;
import isc.vo.HandleResult;
import isc.vo.abstracts.SocketDataAbstract;

public interface IscInterface {
	/**
	 * The first nine methods carry no annotations and take no socket.
	 */
	public String toString2(byte[] buf, int index, int cnt);

	public int getHashAlgId(byte[] alg);

	public byte[] base64ToByte(String base64Str);

	public byte[] byteCopyToByte(byte[] sourceByteArray, int offset, int length);

	public String byteToBase64(byte[] byteArray);

	public String byteToHex(byte[] byteArray);

	public byte[] hexToByte(String hexStr);

	public String timeByteToStr(byte[] time);

	public byte[] timeStrToByte(String timeStr);

	/**
	 * clientAuth, clientHello and serverAuth are the only methods that set socketDataGetType, to
	 * CLIENT_AUTH, CLIENT_HELLO and SERVER_RANDOM; every other method uses the annotation's
	 * default.
	 */
	@TargetExceptionMsg(value = 7)
	@ISCMethodInfo(value = "生成客户端认证数据", socketDataGetType = SocketDataGetTypeEnum.CLIENT_AUTH)
	HandleResult clientAuth(
			SocketDataAbstract socketData, String pin);

	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "生成客户端认证码", socketDataGetType = SocketDataGetTypeEnum.CLIENT_HELLO)
	HandleResult clientHello(
			SocketDataAbstract socketData, int keyId);

	@TargetExceptionMsg(value = 7)
	@ISCMethodInfo(value = "生成服务端认证码")
	HandleResult serverHello(
			SocketDataAbstract socketData, String pin);

	@TargetExceptionMsg(value = 81)
	@ISCMethodInfo(value = "验证客户身份ServerAuth", socketDataGetType = SocketDataGetTypeEnum.SERVER_RANDOM)
	HandleResult serverAuth(
			SocketDataAbstract socketData,
			String randomData, @ServerRandom String serverRandom);

	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "数字签名")
	HandleResult sign(
			SocketDataAbstract socketData,
			String inData, int alg, String keyId,
			int flag);

	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "文件签名")
	HandleResult signFile(SocketDataAbstract socketData,
			String strIn, String keyId, String strOut, int flag);

	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "数据签名")
	HandleResult signData(
			SocketDataAbstract socketData,
			String inData, int alg, String keyId,
			String pubKey, int flag);

	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "验证签名")
	HandleResult verify(
			SocketDataAbstract socketData, String inData,
			String signData, int alg, String pubKey, int verType,
			String signType);

	/**
	 * Has the same description as verify, but takes a key id and flag where verify takes a public
	 * key, verification type and sign type.
	 */
	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "验证签名")
	HandleResult verifySign(SocketDataAbstract socketData,
								   String strOriData, String signData, int alg, String keyId, int flag);

	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "验证文件签名")
	HandleResult verifySignFile(SocketDataAbstract socketData,
								   String strSrcFileName, String strSignFileName, String strOutFileName);

	/**
	 * One of two methods with openDevice set to false, and, like getCertInfo, it takes no socket.
	 */
	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "数据摘要", openDevice = false)
	HandleResult digestData(String originData, int hashAlg,
								   String pubKey, int KeySpec);

	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "数据对称加密")
	HandleResult encrypt(SocketDataAbstract socketData,
								byte[] desKey, byte[] plainText, String CryptoAlgId);

	/**
	 * Mirrors encrypt, with cipher in place of plainText.
	 */
	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "数据对称解密")
	HandleResult dencrypt(SocketDataAbstract socketData,
								 byte[] desKey, byte[] cipher, String CryptoAlgId);

	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "数字信封")
	HandleResult envelopData(SocketDataAbstract socketData, String inData,
							 String ObjectCertStr, int desAlgo, String DesKeyData,
							 String pubKey, int flag);

	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "解数字信封")
	HandleResult unenvelopData(SocketDataAbstract socketData,
							   String strCertID, String inData);

	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "获取随机数")
	HandleResult getRandom(SocketDataAbstract socketData, int dwlen);

	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "获取随机数")
	HandleResult getBigIntegerRandom(SocketDataAbstract socketData, int dwlen);

	/**
	 * The other method with openDevice set to false; it works on a Base64 certificate string with
	 * no socket.
	 */
	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "获取证书内容", openDevice = false)
	HandleResult getCertInfo(String cerbase64, int type);

	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "读出证书")
	HandleResult readCert(SocketDataAbstract socketData, int certType, int pubKey);

	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "读出证书使用者")
	HandleResult getCertName(SocketDataAbstract socketData);

	/**
	 * Two overloads: one takes publicKeyId as raw bytes together with a pubKey int, the other
	 * takes it as a String without that int.
	 */
	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "获取证书状态")
	HandleResult getCertStatus(
			SocketDataAbstract socketData, byte[] publicKeyId, int pubKey,
			int certificate);

	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "获取证书状态")
	HandleResult getCertStatus(
			SocketDataAbstract socketData, String publicKeyId,
			int certificate);

	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "数据摘要")
	HandleResult HashData(SocketDataAbstract socketData,
								 String inData, int hashAlgo, String pubKey);

	/**
	 * Deprecated, and its parameters match envelopData exactly.
	 */
	@TargetExceptionMsg(value = 9)
	@Deprecated
	@ISCMethodInfo(value = "数字信封")
	HandleResult envelopDataforD9(SocketDataAbstract socketData, String inData,
								  String ObjectCertStr, int desAlgo, String DesKeyData,
								  String pubKey, int flag);

	@TargetExceptionMsg(value = 9)
	@ISCMethodInfo(value = "验证证书链")
	HandleResult verifyACert(SocketDataAbstract socketData, String certBase64);
}
