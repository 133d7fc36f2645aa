/*
 * Adapts string-based requests to the byte-oriented AuthClient calls of a security middleware.
 * Each public method checks its arguments, turns hex, Base64 or plain-text input into byte arrays,
 * and maps algorithm names to numeric ids with Crypt_AlgNameToAlgId. It then calls one AuthClient
 * operation over the given SocketDataAbstract and wraps the error code and the RecvData output in
 * a HandleResult. The private handleResult helpers share the step of turning RecvData into result
 * strings, choosing hex or Base64 from flag bits. The handshake methods clientHello, serverHello,
 * clientAuth and serverAuth exchange hex strings, and serverHello also returns a server random.
 */
package isc.services.impl;

import isc.authclt.AuthClient;
import isc.authclt.RecvData;
import isc.authclt.X509Cert;
import isc.authclt.X509CertJDK16;
import isc.base64.Base64;
import isc.log.IscLog;
import isc.services.IscInterface;
import isc.util.CommonMethod;
import isc.vo.HandleResult;
import isc.vo.abstracts.SocketDataAbstract;

import java.math.BigInteger;

/**
 * 安全中间件服务接口实现类
 *
 */
public class IscServiceImpl implements IscInterface {
	/**
	 * Starting size of the certificate buffers in verifySignFile and unenvelopData; the decoded
	 * certificate replaces the buffer when one is given, so this zero-filled array is only passed,
	 * with length 0, when no certificate is supplied.
	 */
	private static final int MAX_CERT_LENGTH = 2048;
	/**
	 * Every crypto operation of this object goes through this single AuthClient instance.
	 */
	private AuthClient authClient = new AuthClient();
	/**
	 * Flag bit: sign and verify reject it with code 11, while envelopData and envelopDataforD9 use
	 * it to decide whether to attach the current time.
	 */
	private static final int SIGN_INCLUDE_ATTR = 0x00000008;
	/**
	 * Added by both envelope methods when no signature algorithm name is given, together with a
	 * signature algorithm id of 0.
	 */
	private static final int SIGN_EXCLUDE_SIGN = 0x00000004;
	/**
	 * sign rejects this bit, signData rejects it only together with SIGN_HASHED_DATA, and
	 * envelopData always sets it before calling the client.
	 */
	private static final int SIGN_INCLUDE_DATA = 0x00000001;
	/**
	 * Error code returned when a required string is null or empty, or a required length is zero.
	 */
	private static final int ERR_DATA_LENGTH= 9;
	/**
	 * When set, the input is taken as an already computed hash, read as Base64 or hex, instead of
	 * raw data; signFile and verifySignFile set it themselves because they hash the file first.
	 */
	private static final int SIGN_HASHED_DATA = 0x00000010; 
	/**
	 * Passed to Crypt_Sign and Crypt_SignHash after the algorithm id; sign also refuses caller
	 * flags that have this bit set.
	 */
	private static final int AT_SIGNATURE = 2;
	
	@Override
	public String toString2(byte[] byteData, int startPos, int bLen){
		// Decodes with the platform default charset, so non-ASCII bytes depend on JVM settings;
		// throws if startPos plus bLen runs past the array.
		return new String(byteData,startPos,bLen);
	}
	/**
	 * Scans the signature bytes for four fixed byte sequences, one after another; the first
	 * sequence found anywhere in the array decides the id, and a later sequence is only searched
	 * when all earlier ones are absent. Returns 0 for null input or when nothing matches, e.g. any
	 * array shorter than five bytes. verifySignFile hands the result to Crypt_HashFile.
	 */
	@Override
	public int getHashAlgId(byte[] byteSign) {
		int retVal = 0;
		int i = 0;
		
		if (byteSign == null) {
			return retVal;
		}else {
			// The bound i + 4 < length keeps byteSign[i+4] inside the array; the later loops use
			// +7 and +8 for their longer sequences.
			for(i = 0; i + 4 < byteSign.length; i++) {
				if (byteSign[i] ==0x2B && byteSign[i+1]==0x0E &&byteSign[i+2]==0x03&&byteSign[i+3]==0x02&&byteSign[i+4]==0x1A) {
					retVal = 0x220;
					break;
				}
			}
			if (retVal == 0) {
				for(i = 0; i + 7 < byteSign.length; i++) {
					// The (byte) casts are needed because Java bytes are signed: an int literal
					// 0x86 would never equal any byte value.
					if (byteSign[i] ==0x2A && byteSign[i+1]==(byte)0x86 &&byteSign[i+2]==0x48
							&&byteSign[i+3]==(byte)0x86&&byteSign[i+4]==(byte)0xF7&&byteSign[i+5]==0x0D
							&&byteSign[i+6]==0x02&&byteSign[i+7]==0x05) {
						retVal = 0x210;
						break;
					}
				}
			}
			
			if (retVal == 0) {
				for(i = 0; i + 8 < byteSign.length; i++) {
					if (byteSign[i] ==(byte)0x60 && byteSign[i+1]==(byte)0x86 &&byteSign[i+2]==0x48
							&&byteSign[i+3]==1&&byteSign[i+4]==(byte)0x65&&byteSign[i+5]==3
							&&byteSign[i+6]==4&&byteSign[i+7]==2&&byteSign[i+8]==1) {
						retVal = 0x250;
						break;
					}
				}
			}
			if (retVal == 0) {
				for(i = 0; i + 7 < byteSign.length; i++) {
					if (byteSign[i] ==(byte)0x2A && byteSign[i+1]==(byte)0x81 &&byteSign[i+2]==(byte)0x1C
							&&byteSign[i+3]==(byte)0xCF &&byteSign[i+4]==(byte)0x55 &&byteSign[i+5]==(byte)0x01
							&&byteSign[i+6]==(byte)0x83&&byteSign[i+7]==(byte)0x75 ) {
						retVal = 0x21;
						return retVal;
					}
				}
			}
			
		}
		
		return retVal;
	}

	@Override
	public byte[] base64ToByte(String base64Data) {
		// Null and empty strings both give null rather than an empty array.
		if (base64Data == null || base64Data.equals("")) {
			return null;
		} else {
			return Base64.decode(base64Data);
		}
	}

	@Override
	public String byteToBase64(byte[] data){
		if (data == null) {
			return null;
		}
		// Encodes the full array; null maps to null.
		return Base64.encode(data, data.length);
	}

	/**
	 * Produces lowercase hex, two digits per byte. Integer.toHexString drops leading zeros, so
	 * values below 0x10 get a "0" prepended, e.g. {0x0A, (byte)0xFF} becomes "0aff". An empty
	 * array gives "".
	 */
	@Override
	public String byteToHex(byte[] bytes) {
		if (bytes == null) {
			return null;
		} else {
			StringBuilder stringBuilder = new StringBuilder();

			for (int i = 0; i < bytes.length; i++) {
				// The & 0xFF turns negative bytes into 0..255 first; without it (byte)0xFF would
				// print as ffffffff.
				if ((bytes[i] & 0xFF) < 0x10) {
					stringBuilder.append("0").append(Integer.toHexString(bytes[i] & 0xFF));
				} else {
					stringBuilder.append(Integer.toHexString(bytes[i] & 0xFF));
				}
			}

			return stringBuilder.toString();
		}
	}

	@Override
	public byte[] hexToByte(String data) {
		// Returns null for null, odd-length or non-hex input rather than throwing. An empty string
		// also gives null, because the regex needs at least one character. Example: "0aFF" gives
		// {0x0A, (byte)0xFF}, since upper and lower case are both accepted. Many callers test for
		// null to report an error.
		if (data == null) {
			return null;
		}
		int len = data.length();
		if (len % 2 != 0) {
			return null;
		}
		String regex = "^[A-Fa-f0-9]+$";
		if (!data.matches(regex)) {
			return null;//validation that the string consists only of hexadecimal characters
		}

		byte[] retByte = new byte[len / 2];
		String tmpStr = "";
		try {
			for (int i = 0; i < len; i += 2) {
				tmpStr = data.substring(i, i + 2);
				// Each character pair fills one byte; values 128..255 wrap to negative bytes in
				// the cast, which keeps the bit pattern.
				retByte[i / 2] = (byte) Integer.parseInt(tmpStr, 16);
			}
		} catch (NumberFormatException ne) {
			IscLog.iscLog.error("hexToByte:转换的字符串中含有非16进制的字符！");
			return null;
		}
		return retByte;
	}

	// 将BYTE格式的时间转换成String格式，显示为“20080101 20:08:30”的样式
	@Override
	public String timeByteToStr(byte[] byteTime) {
		// Expects at least 7 bytes: the year in bytes 0–1, high byte first, then month, day, hour,
		// minute and second, each padded to two digits when below 10. Example:
		// {0x07,(byte)0xD8,1,1,20,8,30} gives (7<<8)+216 = 2008 and the string "20080101
		// 20:08:30". Shorter arrays throw ArrayIndexOutOfBoundsException.
		String timeStr = "";
		// 第一步：取年份，转换成4位的easy字符串
		timeStr = Integer.toString((byteTime[0] << 8) + (byteTime[1] & 0xFF));
		// 第二步：取月，转换成2位的easy字符串
		if (byteTime[2] < 10) {
			timeStr += "0";
		}
		timeStr += Integer.toString(byteTime[2]);
		// 第三步：取日，转换成2位的easy字符串
		if (byteTime[3] < 10) {
			timeStr += "0";
		}
		timeStr += Integer.toString(byteTime[3]);
		timeStr += " ";
		// 第四步：取时，转换成2位的easy字符串
		if (byteTime[4] < 10) {
			timeStr += "0";
		}
		timeStr += Integer.toString(byteTime[4]);
		timeStr += ":";
		// 第五步：取分，转换成2位的easy字符串
		if (byteTime[5] < 10) {
			timeStr += "0";
		}
		timeStr += Integer.toString(byteTime[5]);
		timeStr += ":";
		// 第六步：取秒，转换成2位的easy字符串
		if (byteTime[6] < 10) {
			timeStr += "0";
		}
		timeStr += Integer.toString(byteTime[6]);
		return timeStr;
	}

	// 将String格式的时间转换成BYTE格式
	// 格式：20080607 12:07:29
	@Override
	public byte[] timeStrToByte(String strTime) {
		// The input must follow the "yyyyMMdd HH:mm:ss" positions exactly, because fixed
		// substrings 0–4, 4–6, 6–8, 9–11, 12–14 and 15–17 are read. A shorter string throws
		// StringIndexOutOfBoundsException, and non-digits throw NumberFormatException. The output
		// always has 7 bytes.
		byte[] retByte = new byte[7];

		String tmpStr = strTime.substring(0, 4);
		// Java中byte只有8个bit，同c++中不一样，所以做变量就够了，year是2B的格式
		int tmpInt = Integer.parseInt(tmpStr, 10) - 2000;
		retByte[0] = (byte) tmpInt;
		retByte[1] = (byte) (tmpInt >> 8);
		// 月
		tmpStr = strTime.substring(4, 6);
		tmpInt = Integer.parseInt(tmpStr, 10);
		// Month, day, hour, minute and second each fit in one byte; the mask keeps only the low 8
		// bits.
		retByte[2] = (byte) (tmpInt & 0x00FF);
		System.out.println(retByte[2]);
		// 日
		tmpStr = strTime.substring(6, 8);
		tmpInt = Integer.parseInt(tmpStr, 10);
		retByte[3] = (byte) (tmpInt & 0x00FF);
		// 时
		tmpStr = strTime.substring(9, 11);
		tmpInt = Integer.parseInt(tmpStr, 10);
		retByte[4] = (byte) (tmpInt & 0x00FF);
		// 分
		tmpStr = strTime.substring(12, 14);
		tmpInt = Integer.parseInt(tmpStr, 10);
		retByte[5] = (byte) (tmpInt & 0x00FF);
		// 秒
		tmpStr = strTime.substring(15, 17);
		tmpInt = Integer.parseInt(tmpStr, 10);
		retByte[6] = (byte) (tmpInt & 0x00FF);

		return retByte;
	}

	// 生成客户端认证数据,接收服务端的返回信息serverhello,返回客户端认证数据clientauth
	@Override
	public HandleResult clientAuth(SocketDataAbstract socketDataAbstract,
			String serverHelloInfo) {
		// Only non-empty even-length strings pass; others return code 7 before conversion. On
		// success, handleResult puts the reply bytes into the result both as hex and as the raw
		// array.
		int serverHelloLen = serverHelloInfo.length();
		// 1.判断参数的合法性，serverhello_info为16进制字符串且长度为偶数
		if (serverHelloLen == 0 || serverHelloLen % 2 != 0) {
			return new HandleResult(7, "生成客户端认证数据");
		}
		// 2.将服务端服务器信息经过hexToByte转换成数组类型
		byte[] buffer = hexToByte(serverHelloInfo);
		RecvData recvData = new RecvData();
		// 3.调用Crypt_ClientAuth
		int errCode = authClient.Crypt_ClientAuth(socketDataAbstract, buffer,
				buffer.length, recvData);
		return handleResult(errCode, "生成客户端认证数据", recvData);
	}

	// 终端发起与服务器端的通讯，告诉网关，我是谁
	@Override
	public HandleResult clientHello(SocketDataAbstract socketDataAbstract,
			int flag) {
		// 1.判断flag是否合法，是否在0-1之间
		if (flag < 0 || flag > 1) {
			// Only 0 and 1 are accepted; any other value returns code 11 without calling the
			// client.
			return new HandleResult(11, "生成ClientHello");
		}
		RecvData recvData = new RecvData();
		int errCode = authClient.Crypt_ClientHello(socketDataAbstract, flag,
				recvData);
		// Same result shape as clientAuth: the reply as hex and as raw bytes.
		return handleResult(errCode, "生成客户端认证数据", recvData);
	}

	// 回复clienthello，生成服务端认证码
	@Override
	public HandleResult serverHello(SocketDataAbstract socketDataAbstract,
			String clientHelloInfo) {
		String msgPrefix = "生成服务端认证码";
		if (clientHelloInfo == null) {
			return new HandleResult(7, msgPrefix);
		} else {
			// Needs at least 22 hex characters (11 bytes) and an even length; hexToByte then
			// catches any non-hex character.
			int clientHelloLen = clientHelloInfo.length();
			// 1.判断参数的合法性，clienthello_info为16进制字符串且长度为偶数
			if (clientHelloLen < 22 || clientHelloLen % 2 != 0) {
				return new HandleResult(7, msgPrefix);
			}
			// 2.调用hexToByte
			byte[] buffer = hexToByte(clientHelloInfo);
			if (buffer == null) {
				return new HandleResult(7, msgPrefix);
			}
			RecvData recvData = new RecvData();
			// 3. 调用Crypt_ServerHello函数
			int errCode = authClient.Crypt_ServerHello(socketDataAbstract,
					buffer, buffer.length, recvData);
			// Besides the hex and raw reply, the result gets a server random, taken as hex from
			// the second RecvData output (getRecvData1).
			return handleResultServerRandom(errCode, msgPrefix, recvData);
		}
	}

	/**
	 * 验证客户身份
	 */
	@Override
	public HandleResult serverAuth(SocketDataAbstract socketDataAbstract,
			String strClientAuth, String strServerRandom) {
		String msgPrefix = "验证客户身份ServerAuth";
		if (strClientAuth == null || strServerRandom == null) {
			return new HandleResult(7, msgPrefix);
		}
		// Both strings must be non-empty, even-length hex; any failure returns code 7.
		int clientAuthLen = strClientAuth.length();
		int iRandomLen = strServerRandom.length();
		// 1.判断参数的合法性.
		if (clientAuthLen == 0 || clientAuthLen % 2 != 0) {
			return new HandleResult(7, msgPrefix);
		}
		if (iRandomLen == 0 || iRandomLen % 2 != 0) {
			return new HandleResult(7, msgPrefix);
		}
		// 2.将客户端认证信息经过hexToByte转换成数组类型
		byte[] buffer = hexToByte(strClientAuth);
		if (buffer == null) {
			return new HandleResult(7, msgPrefix);
		}
		int len = buffer.length;
		// 3.将服务端随机数，也就是从客户端认证中获取的随机数值，经过hexTobyte转换成数组类型
		byte[] byteServerRandom = hexToByte(strServerRandom);
		if (byteServerRandom == null) {
			return new HandleResult(7, msgPrefix);
		}
		// 检查认证码中的主机号是否和当前主机号一致
		if (socketDataAbstract.host_idx != byteServerRandom[1]) {
			// Reached when byte 1 of the decoded server random differs from the connection's
			// host_idx; e.g. a random starting 01 03 only passes when host_idx is 3.
			return new HandleResult(81, msgPrefix);
		}
		int lenServerRandom = byteServerRandom.length;
		RecvData recvData = new RecvData();
		// 4.调用Crypt_ServerAuth函数
		int errCode=authClient.Crypt_ServerAuth(socketDataAbstract, buffer, len,
				byteServerRandom, lenServerRandom, recvData);
		HandleResult handleResult = new HandleResult(errCode, msgPrefix);
		if(handleResult.isError()){
			return handleResult;
		}
		// Reply layout read here: byte 14 holds the serial number length and the serial starts at
		// byte 15, so a length byte of 4 copies bytes 15–18. The serial is returned as hex, and
		// strResult holds the whole reply as hex.
		byte lenSerialNumber = recvData.getRecvData()[14];
		byte[] bSerialNumber = new byte[lenSerialNumber];
		System.arraycopy(recvData.getRecvData(), 15, bSerialNumber,0, lenSerialNumber);
		return handleResult.setSerialNumber(byteToHex(bSerialNumber)).
				setStrResult(byteToHex(recvData.getRecvData()));
	}

	/**
	 * 数字签名
	 */
	@Override
	public HandleResult sign(SocketDataAbstract socketDataAbstract,
			String strData, int lenData, String strSignAlg, int dwFlags) {

		// Signs text, hex or a precomputed hash. Caller flags carrying the SIGN_INCLUDE_DATA,
		// AT_SIGNATURE or SIGN_INCLUDE_ATTR bit are rejected with code 11 before anything else.
		String prefix = "数字签名";
		if ((dwFlags & SIGN_INCLUDE_DATA) == SIGN_INCLUDE_DATA
				|| (dwFlags & AT_SIGNATURE) == AT_SIGNATURE
				|| (dwFlags & SIGN_INCLUDE_ATTR) == SIGN_INCLUDE_ATTR) {
			return new HandleResult(11, prefix);
		}
		if (isEmpty(strData)) {
			return new HandleResult(ERR_DATA_LENGTH, prefix);
		}
		// A zero length means "use the string length". With that value, lenData*2 could only equal
		// strData.length() for an empty string, which was already rejected, so such input is
		// always taken as text.
		if (lenData == 0) {
			lenData = strData.length();
		}
		// This allocation survives only for hashed input that is neither Base64 nor of matching
		// hex length; then the zero-filled buffer is kept and srcLen stays 0.
		int lenBuf = lenData * 2;
		byte[] byteData = new byte[lenBuf];
		int srcLen=0;

		if ((dwFlags & SIGN_HASHED_DATA) == SIGN_HASHED_DATA) {// 如果原文为HASH值
			// Any string that Base64.isBase64String accepts is decoded as Base64, even if it is
			// also valid hex.
			if (Base64.isBase64String(strData)) {
				byteData = Base64.decode(strData);
				srcLen = byteData.length;
			} else {
				if (lenData * 2 == strData.length()) {
					byteData = hexToByte(strData);
					srcLen = byteData.length;
				}
			}

		} else {

			// Hex is chosen only when the declared length is exactly half the string length.
			// lenData 4 with "0a0b0c0d" decodes to 4 bytes, while lenData 8 with the same string
			// signs its characters as text through CommonMethod.strToByte.
			if (lenData * 2 == strData.length()) {
				byteData = hexToByte(strData);
				srcLen = byteData.length;
			} else {
				byteData = CommonMethod.strToByte(strData);
				srcLen = byteData.length;
			}
		}
		
		if (isEmpty(strSignAlg)) {
			strSignAlg = "SHA1withRSA";
		}
		
		int signAlgid= authClient.Crypt_AlgNameToAlgId(strSignAlg);
		// The value 58 from Crypt_AlgNameToAlgId is treated as an unknown name and returned as the
		// error code.
		if (signAlgid == 58) {
			return new HandleResult(signAlgid, prefix);
		}
		RecvData recvData = new RecvData();
		int errCode;
		// Tests the same bit as SIGN_HASHED_DATA (16): hashed input goes directly to
		// Crypt_SignHash.
		if ((dwFlags & 16) != 0) {// 如果原文为HASH值
			errCode = authClient.Crypt_SignHash(socketDataAbstract, byteData,
					srcLen, signAlgid, AT_SIGNATURE, recvData);
		} else {
			// 这两种算法先计算摘要，再对摘要签名
			if (signAlgid == 6 || signAlgid == 64) {
				String hashAlg = authClient.getAlgorithm(signAlgid);
				byteData = authClient.Crypt_Hash(byteData, hashAlg);
				srcLen = byteData.length;
				errCode = authClient.Crypt_SignHash(socketDataAbstract,
						byteData, srcLen, signAlgid, AT_SIGNATURE,recvData);
			} else {
				errCode = authClient.Crypt_Sign(socketDataAbstract, byteData,
						srcLen, signAlgid, AT_SIGNATURE,recvData);
			}
		}
		// The output encoding follows dwFlags in handleResultDataConvert: hex by default, Base64
		// when bit 0x00400000 is set.
		return handleResultDataConvert(errCode, prefix, recvData, dwFlags);
	}

	/**
	 * 文件签名
	 */
	@Override
	public HandleResult signFile(SocketDataAbstract socketDataAbstract,
			String strFileName, String strSignAlgid, String strTime,
			int dwFlags) {
		// Hashes the file through the client, then signs that hash as SIGN_HASHED_DATA. An empty
		// time defaults to now, in the format timeStrToByte reads; a time in any other format
		// throws there.
		String prefix = "文件签名";
		if (isEmpty(strFileName)) {
			return new HandleResult(ERR_DATA_LENGTH, prefix);
		}
		if (isEmpty(strTime)) {
			strTime = CommonMethod.getDate("yyyyMMdd HH:mm:ss");
		}
		// The caller's flags are kept here for the output encoding, because dwFlags itself gets
		// SIGN_HASHED_DATA added before signing.
		int flags = dwFlags;
		byte[] byteTime = timeStrToByte(strTime);
		if (isEmpty(strSignAlgid)) {
			strSignAlgid = "SHA1withRSA";
		}

		int signAlgid = authClient.Crypt_AlgNameToAlgId(strSignAlgid);
		if (signAlgid == 58) {
			return new HandleResult(signAlgid, prefix);
		}
		// The hash algorithm is derived from the signing algorithm, so the file hash matches what
		// the signature expects.
		int hashAlgid = authClient.Crypt_SignAlgIdToHashAlgId(signAlgid);
		RecvData recvData = new RecvData();
		int errCode = authClient.Crypt_HashFile(strFileName,
				hashAlgid, recvData);
		if (errCode != 0) {
			return new HandleResult(errCode, prefix);
		}
		// The hash is read out before Crypt_SignData, which receives this same RecvData object as
		// its output.
		int lenHash = recvData.getRecvLen();
		byte[] byteHash = recvData.getRecvData();

		dwFlags |= SIGN_HASHED_DATA;
		errCode = authClient.Crypt_SignData(socketDataAbstract, byteHash,
				lenHash, signAlgid, byteTime, dwFlags, recvData);
		return handleResultDataConvert(errCode, prefix, recvData, flags);

	}

	// 数据签名
	@Override
	public HandleResult signData(SocketDataAbstract socketDataAbstract,
			String strData, int lenData, String strSignAlgid, String strTime,
			int dwFlags) {
		// Rejects only SIGN_INCLUDE_DATA combined with SIGN_HASHED_DATA; either bit alone is
		// allowed, as are the bits that sign refuses.
		String prefix = "数据签名";
		if ((dwFlags & SIGN_INCLUDE_DATA) == SIGN_INCLUDE_DATA
				&& (dwFlags & SIGN_HASHED_DATA) == SIGN_HASHED_DATA) {
			return new HandleResult(11, prefix);
		}

		if (isEmpty(strData)) {
			return new HandleResult(ERR_DATA_LENGTH, prefix);
		}
		if (lenData == 0) {
			lenData = strData.length();
		}

		int lenBuf = lenData * 2;
		byte[] byteData = new byte[lenBuf];
		byte[] byteTime;
		// No time is sent (null) when strTime is empty; otherwise it must follow "yyyyMMdd
		// HH:mm:ss".
		if (isEmpty(strTime)) {
			byteTime = null;
		} else {
			byteTime = timeStrToByte(strTime);
		}
		int srcLen = 0;
		if ((dwFlags & SIGN_HASHED_DATA) == SIGN_HASHED_DATA) {//若原文为HASH值
			if (Base64.isBase64String(strData)) {
				byteData = Base64.decode(strData);
				srcLen = byteData.length;
			} else {
				if (lenData * 2 == strData.length()) {
					byteData = hexToByte(strData);
					srcLen = byteData.length;
				}
			}

		} else {

			if (lenData * 2 == strData.length()) {
				byteData = hexToByte(strData);
				srcLen = byteData.length;
			} else {
				// Text input is first cut to lenData characters, e.g. "hello world" with lenData 5
				// signs "hello"; a lenData longer than the string throws
				// StringIndexOutOfBoundsException.
				byteData = CommonMethod.strToByte(strData.substring(0,
						lenData));
				srcLen = byteData.length;
			}

		}

		// Unlike sign, there is no "SHA1withRSA" default here; the name goes to
		// Crypt_AlgNameToAlgId as given.
		int signAlgid = authClient.Crypt_AlgNameToAlgId(strSignAlgid);
		if (signAlgid == 58) {
			return new HandleResult(58, prefix);
		}

		RecvData recvData = new RecvData();
		int errCode = authClient.Crypt_SignData(socketDataAbstract, byteData,
				srcLen, signAlgid, byteTime, 0 | dwFlags, recvData);
		return handleResultDataConvert(errCode, prefix, recvData, dwFlags);

	}

	// 验证签名：方法一，使用证书或公钥进行验证，RSA，SM2
	@Override
	public HandleResult verify(SocketDataAbstract socketDataAbstract,
			String strSignedData, String strSrcData, int lenSrcData,
			String strKeyInfo, int flags, String strSignAlgId) {
		// Verifies against a certificate or public key string and returns only an error code.
		// SIGN_INCLUDE_ATTR gives 11; an empty key, signature or data gives 9.
		String prefix = "验证签名";
		if ((flags & SIGN_INCLUDE_ATTR) == SIGN_INCLUDE_ATTR) {
			return new HandleResult(11, prefix);
		}

		if (isEmpty(strKeyInfo) || isEmpty(strSignedData) || isEmpty(strSrcData)) {
			return new HandleResult(ERR_DATA_LENGTH, prefix);
		}

		byte[] byteSign;
		if (Base64.isBase64String(strSignedData)) {
			byteSign = Base64.decode(strSignedData);
		} else {
			byteSign = hexToByte(strSignedData);
		}

		int lenSign = byteSign.length;
		// No default applies when lenSrcData is 0. Then no non-empty string matches the hex test,
		// so the data is read as text, or, for hashed input that is not Base64, stays an empty
		// buffer with srcLen 0.
		int lenBuf = lenSrcData * 2;
		int srcLen = 0;
		byte[] byteData = new byte[lenBuf];

		if ((flags & SIGN_HASHED_DATA) == SIGN_HASHED_DATA) {// 如果原文为HASH值
			if (Base64.isBase64String(strSrcData)) {
				byteData = Base64.decode(strSrcData);
				srcLen = byteData.length;
			} else {
				if (lenSrcData * 2 == strSrcData.length()) {
					byteData = hexToByte(strSrcData);
					srcLen = byteData.length;
				}
			}

		} else {
			// 16进制字符串
			if (lenSrcData * 2 == strSrcData.length()) {
				byteData = hexToByte(strSrcData);
				srcLen = byteData.length;
			}
			// 明文
			else {
				byteData = CommonMethod.strToByte(strSrcData);
				srcLen = byteData.length;
			}
		}

		byte[] byteKeyInfo;
		int lenKeyInfo = 0;
		// A flags value of 0 is rewritten to 32 before it selects how strKeyInfo is read.
		if (flags == 0) {
			flags = 32;
		}

		int nType = flags;
		// The exact values 0x50, 0x51, 0x52 and 0x60 read the key info as text through
		// CommonMethod.strToByte, and 0x50 is passed on as 0x52. Every other value, including 32
		// and e.g. 0x53, decodes it as Base64 or hex. 0x50, 0x51 and 0x52 also contain the
		// SIGN_HASHED_DATA bit, so with them the source data above was already read as a hash.
		if (nType == 0x50 || nType == 0x51 || nType == 0x52
				|| nType == 0x60) {
			if (nType == 0x50) {
				nType = 0x52;
			}
			byteKeyInfo = CommonMethod.strToByte(strKeyInfo);
			lenKeyInfo = byteKeyInfo.length;
			flags = nType;
		} else {
			if (Base64.isBase64String(strKeyInfo)) {
				byteKeyInfo = Base64.decode(strKeyInfo);
			} else {
				byteKeyInfo = hexToByte(strKeyInfo);
			}
			lenKeyInfo = byteKeyInfo.length;
		}

		if (isEmpty(strSignAlgId)) {
			strSignAlgId = "SHA1withRSA";
		}
		int signAlgid = authClient.Crypt_AlgNameToAlgId(strSignAlgId);
		if (signAlgid == 58) {
			return new HandleResult(signAlgid, prefix);
		}
		int errCode = authClient.Crypt_VerifySign(socketDataAbstract, byteData,
				srcLen, signAlgid, flags, byteSign, lenSign, byteKeyInfo,
				lenKeyInfo);
		// Only the error code is returned; no result string.
		return new HandleResult(errCode, prefix);
	}

	// 验证签名； 方法二：
	@Override
	public HandleResult verifySign(SocketDataAbstract socketDataAbstract,
			String strSignedData, String strSrcData, int lenSrcData,
			String strCert, int dwFlags) {
		// Verifies signed data, with an optional detached source and an optional certificate, and
		// returns the data the client extracts.
		String prefix = "验证签名";
		if (isEmpty(strSignedData)) {
			return new HandleResult(ERR_DATA_LENGTH, prefix);
		}
		byte[] byteSign=null;
		if (Base64.isBase64String(strSignedData)) {
			byteSign = Base64.decode(strSignedData);
		} else {
			byteSign = hexToByte(strSignedData);
		}
		if (byteSign == null) {
			// Returned when the signature string decodes neither as Base64 nor as hex.
			return new HandleResult(10, prefix);
		}
		int lenSign = byteSign.length;
		int srcLen=0;
		int lenBuf = lenSrcData * 2;
		byte[] byteData = new byte[lenBuf];

		// With no source, the zero-filled buffer of lenSrcData*2 bytes is passed along with srcLen
		// 0.
		if (isEmpty(strSrcData) || lenSrcData == 0) {
			lenBuf = 0;
			srcLen=0;
		} else {

			if ((dwFlags & SIGN_HASHED_DATA) == SIGN_HASHED_DATA) {// 如果原文为HASH值
				if (Base64.isBase64String(strSrcData)) {
					byteData = Base64.decode(strSrcData);
					srcLen = byteData.length;
				} else {
					if (lenSrcData * 2 == strSrcData.length()) {
						byteData = hexToByte(strSrcData);
						srcLen = byteData.length;
					}
				}

			} else {

				if (lenSrcData * 2 == strSrcData.length()) {
					byteData = hexToByte(strSrcData);
					srcLen = byteData.length;
				} else {

					// As in signData, text is cut to lenSrcData characters before conversion.
					byteData = CommonMethod.strToByte(strSrcData.substring(0, lenSrcData));
					srcLen = byteData.length;
				}

			}
		}
		byte[] byteCert = new byte[0];
		int lenCert =0;
		if (isEmpty(strCert)) {
			lenCert = 0;
		} else {
			if (Base64.isBase64String(strCert)) {
				byteCert = Base64.decode(strCert);
				lenCert = byteCert.length;
			} else {
				byteCert = hexToByte(strCert);
				lenCert = byteCert.length;
			}
		}

		int resultType = -1;
		// Only these exact dwFlags values select the output encoding, and each is reduced to 0
		// before the client call: 0x100000 gives hex, 0x400000 Base64, and 0x410000 Base64 through
		// encodeLfCr. Any other value, e.g. 0x400010, is passed on unchanged and the output is
		// hex.
		if (dwFlags == 1048576){
			resultType = 16;
			dwFlags -= 1048576;
		}else if (dwFlags == 4194304){
			resultType = 64;
			dwFlags -= 4194304;
		}else if (dwFlags == 4259840){
			resultType = 65;
			dwFlags -= 4259840;
		}else{
			resultType = 16;
		}
		RecvData recvData = new RecvData();
		int errCode = authClient.Crypt_VerifySignedData(socketDataAbstract,
				byteSign, lenSign, dwFlags, byteData, srcLen, byteCert,
				lenCert, recvData);
		HandleResult handleResult = new HandleResult(errCode, prefix);
		if(handleResult.isError()){
			return handleResult;
		}
		if (resultType == 64) {
			// Base64 encodes only recvLen bytes, while the hex branch converts the whole array
			// from getRecvData.
			handleResult.setStrResult(Base64.encode(recvData.getRecvData(), recvData.getRecvLen()));
		} else if (resultType == 65) {
			handleResult.setStrResult(Base64.encodeLfCr(recvData.getRecvData(),recvData.getRecvLen()));
		} else {
			// 16转换成字符串
			handleResult.setStrResult(byteToHex(recvData.getRecvData()));
		}
		return handleResult;
	}

	@Override
	public HandleResult verifySignFile(SocketDataAbstract socketDataAbstract,
			String strSignedData, String strFileName, String strCert) {
		// Hashes the file with the algorithm that getHashAlgId reads from the signature, then
		// verifies the signature against that hash with flags fixed to SIGN_HASHED_DATA. Only the
		// error code is returned.
		String prefix = "验证文件签名";
		if (isEmpty(strSignedData) || isEmpty(strFileName)) {
			return new HandleResult(ERR_DATA_LENGTH, prefix);
		}
		byte[] byteSign;
		int lenSign;
		if (Base64.isBase64String(strSignedData)) {
			byteSign = Base64.decode(strSignedData);
			lenSign = byteSign.length;
		} else {
			byteSign = hexToByte(strSignedData);
			lenSign = byteSign.length;
		}

		byte[] byteCert = new byte[MAX_CERT_LENGTH];
		int lenCert;
		if (isEmpty(strCert)) {
			lenCert = 0;
		} else if (Base64.isBase64String(strCert)) {
			byteCert = Base64.decode(strCert);
			lenCert = byteCert.length;
		} else {
			byteCert = hexToByte(strCert);
			lenCert = byteCert.length;
		}
		// An id of 0, meaning no sequence matched, is still handed to Crypt_HashFile; any nonzero
		// return ends the method with that code.
		int hashAlgid = getHashAlgId(byteSign);
		RecvData recvData = new RecvData();
		int errCode = authClient.Crypt_HashFile(strFileName,
				hashAlgid, recvData);
		if (errCode != 0) {
			return new HandleResult(errCode, prefix);
		}
		// The same RecvData supplies the hash and receives the verify output; the hash array and
		// length are evaluated as arguments before the call runs.
		errCode = authClient.Crypt_VerifySignedData(socketDataAbstract,
				byteSign, lenSign, SIGN_HASHED_DATA, recvData.getRecvData(), recvData.getRecvLen(), byteCert, lenCert,
				recvData);
		return new HandleResult(errCode, prefix);

	}

	// 摘要
	@Override
	public HandleResult digestData(String strData, int lenData, String strAlg, int dwFlags) {
		// Computes the digest locally through Crypt_Hash(byte[], String), with no socket. The
		// algorithm defaults to "SHA1", and a null digest is reported as 58.
		String msgPrefix="数据摘要";

		if (isEmpty(strData)) {
			return new HandleResult(ERR_DATA_LENGTH, msgPrefix);
		}

		if (lenData == 0) {
			lenData = strData.length();
		}

		byte[] byteData;
		// A lenData of 0 becomes the string length, so only an explicit half length marks hex.
		// Text is converted with String.getBytes(), the platform default charset, unlike the
		// CommonMethod.strToByte used elsewhere.
		if (lenData * 2 == strData.length()) {
			byteData = hexToByte(strData);

		} else {
			byteData = strData.getBytes();
		}

		if (isEmpty(strAlg)) {
			strAlg = "SHA1";
		}
		
		byte[] byteHash = authClient.Crypt_Hash(byteData, strAlg);
		if (byteHash == null) {
			return new HandleResult(58, msgPrefix);
		}
		// The digest is wrapped in a RecvData so that handleResultDataConvert applies the same hex
		// or Base64 choice from dwFlags, with error code 0.
		RecvData recvData = new RecvData();
		recvData.setRecvData(byteHash);
		recvData.setReceiveLen(byteHash.length);
		return handleResultDataConvert(0,msgPrefix,recvData,dwFlags);
	}

	// 数据对称加密
	@Override
	public HandleResult encrypt(SocketDataAbstract socketDataAbstract,
			byte[] bEncData, byte[] bKey, String strEncAlgId) {
		// Symmetric encryption with "SSF33" as the default algorithm name. bEncData and bKey must
		// be non-null because their lengths are read directly. The result carries hex, raw bytes
		// and length.
		String prefix="数据对称加密";
		if (isEmpty(strEncAlgId)) {
			strEncAlgId = "SSF33";
		}
		int iEncAlgId = authClient.Crypt_AlgNameToAlgId(strEncAlgId);
		if (iEncAlgId == 58) {
			return new HandleResult(iEncAlgId, prefix);
		}
		RecvData recvData = new RecvData();
		int errCode = authClient.Crypt_Encrypt(socketDataAbstract, bEncData,
				bEncData.length, iEncAlgId, bKey, bKey.length, recvData);
		return handleResultDEncrypt(errCode, prefix, recvData);
	}

	// 数据对称解密
	@Override
	public HandleResult dencrypt(SocketDataAbstract socketDataAbstract,
			byte[] bDencData, byte[] bKey, String strDencAlgId) {
		// Mirrors encrypt but calls Crypt_Decrypt, with the same default and result shape.
		String prefix = "数据对称解密";
		if (isEmpty(strDencAlgId)) {
			strDencAlgId = "SSF33";
		}
		int iDencAlgId = authClient.Crypt_AlgNameToAlgId(strDencAlgId);
		if (iDencAlgId == 58) {
			return new HandleResult(iDencAlgId, prefix);
		}
		RecvData recvData = new RecvData();
		int errCode = authClient.Crypt_Decrypt(socketDataAbstract, bDencData,
				bDencData.length, iDencAlgId, bKey, bKey.length, recvData);
		return handleResultDEncrypt(errCode, prefix, recvData);
	}

	// 数字信封
	@Override
	public HandleResult envelopData(SocketDataAbstract socketDataAbstract,
			String strRecipientInfo, String strData, int lenData,
			String strEncAlgid, String strSignAlgid, int dwFlags) {
		// Builds a digital envelope. The original value kept in flags picks the time, the
		// recipient decoding and the output encoding, while dwFlags is adjusted for
		// Crypt_EnvelopData.
		String prefix = "数字信封";
		if (isEmpty(strData) || isEmpty(strRecipientInfo)) {
			return new HandleResult(ERR_DATA_LENGTH, prefix);
		}
		if (lenData == 0) {
			lenData = strData.length();
		}
		int flags = dwFlags;
		String strTime = "";
		// Without SIGN_INCLUDE_ATTR an 8-byte zero array is sent as the time; with it, the current
		// time is converted to the 7-byte form.
		byte[] byteTime = new byte[8];
		if ((flags & SIGN_INCLUDE_ATTR) != 0) {
			strTime = CommonMethod.getDate("yyyyMMdd HH:mm:ss");
			byteTime = timeStrToByte(strTime);
		}
		byte[] byteReceiverInfo;
		// A top byte of exactly 0x50, e.g. flags 0x50000000 or 0x50400000, means the recipient
		// info is text; otherwise it is decoded as Base64, or as hex.
		if ((flags & 0xFF000000) == 0x50000000) {
			byteReceiverInfo = CommonMethod.strToByte(strRecipientInfo);
		} else if (Base64.isBase64String(strRecipientInfo)) {
			byteReceiverInfo = Base64.decode(strRecipientInfo);
		} else {
			byteReceiverInfo = hexToByte(strRecipientInfo);
		}

		int lenReceiverInfo = byteReceiverInfo.length;
		byte[] byteData;
		int srcLen;
		if (lenData * 2 == strData.length()) {
			byteData = hexToByte(strData);
			srcLen = byteData.length;
		} else {
			byteData = CommonMethod.strToByte(strData);
			srcLen = byteData.length;
		}
		if (isEmpty(strEncAlgid)) {
			strEncAlgid = "SSF33";
		}
		// No 58 check here: the id goes straight to Crypt_EnvelopData.
		int encAlgid = authClient.Crypt_AlgNameToAlgId(strEncAlgid);

	int	signAlgid;
		if (isEmpty(strSignAlgid)) {
			signAlgid = 0; 
			dwFlags |= SIGN_EXCLUDE_SIGN; 
		}
		else {
			signAlgid = authClient.Crypt_AlgNameToAlgId(strSignAlgid);
		}
		// SIGN_INCLUDE_DATA is always added, and the mask 0xFF00FFFF clears bits 16–23, where the
		// encoding bits 0x00400000 and 0x00010000 sit, so only the client call sees them cleared.
		// For example 0x00410008 is sent as 0x00000009, plus 4 when no signature algorithm is
		// named.
		dwFlags = dwFlags | SIGN_INCLUDE_DATA;
		dwFlags = dwFlags &0xFF00FFFF;
		RecvData recvData = new RecvData();
		int errCode = authClient.Crypt_EnvelopData(socketDataAbstract, byteData, srcLen, encAlgid,
				byteReceiverInfo, lenReceiverInfo, signAlgid, byteTime,
				dwFlags, recvData);
		HandleResult handleResult = new HandleResult(errCode, prefix);
		if (handleResult.isError()) {
			return handleResult;
		}
		return handleResultDataConvert(errCode, prefix, recvData, flags);


	}

	// 解数字信封
	@Override
	public HandleResult unenvelopData(SocketDataAbstract socketDataAbstract,
			String strEnvelopedData, String strSignerCert) {
		// Opens an envelope, optionally checking it against the signer certificate, and returns
		// the content as raw bytes, its length, and a string made by toString2.
		String prefix = "解数字信封";
		if (isEmpty(strEnvelopedData)) {
			return new HandleResult(ERR_DATA_LENGTH, prefix);
		}

		byte[] byteEnvedData;
		int lenEnvedData;
		if (Base64.isBase64String(strEnvelopedData)) {
			byteEnvedData = Base64.decode(strEnvelopedData);
			lenEnvedData = byteEnvedData.length;
		} else {
			byteEnvedData = hexToByte(strEnvelopedData);
			lenEnvedData = byteEnvedData.length;
		}


		// When no signer certificate is given, this zero-filled buffer is passed with length 0.
		byte[] byteSignerCert = new byte[MAX_CERT_LENGTH];
		int lenSignerCert;
		if (strSignerCert == null || strSignerCert == ""){
			lenSignerCert = 0;
		}else{
			if (Base64.isBase64String(strSignerCert)) {
				byteSignerCert = Base64.decode(strSignerCert);
				lenSignerCert = byteSignerCert.length;

			} else {
				byteSignerCert = hexToByte(strSignerCert);
				lenSignerCert = byteSignerCert.length;
			}
		}

		RecvData recvData = new RecvData();
		// A 10-byte placeholder is passed, with length 0, as the second data argument.
		byte[] byteEncData = new byte[10];
		int errCode = authClient.Crypt_VerifyEnvelopedData(socketDataAbstract, byteEnvedData, lenEnvedData,
						byteEncData, 0,byteSignerCert,lenSignerCert,recvData);
		HandleResult handleResult = new HandleResult(errCode, prefix);
		if (handleResult.isError()) {
			return handleResult;
		}
		// The string form uses the platform default charset, and bResult is a copy trimmed to
		// recvLen.
		return handleResult.setLenResult(recvData.getRecvLen()).
				setStrResult(toString2(recvData.getRecvData(),0,recvData.getRecvLen())).
				setbResult(byteCopyToByte(recvData.getRecvData(), 0, recvData.getRecvLen()));
	}

	// 生成随机数
	@Override
	public HandleResult getRandom(SocketDataAbstract socketDataAbstract,
			int randomLen) {
		String prefix = "获取随机数";
		RecvData recvData = new RecvData();
		// randomLen goes to Crypt_GenRandom unchecked; the bytes come back as hex and raw.
		int errCode = authClient.Crypt_GenRandom(socketDataAbstract, randomLen,recvData);
		return handleResult(errCode, prefix, recvData);
	}

	@Override
	public HandleResult getBigIntegerRandom(SocketDataAbstract socketDataAbstract,int randomLen){
		HandleResult handleResult = getRandom(socketDataAbstract,randomLen);
		if(handleResult.isError()){
			return handleResult;
		}
		// BigInteger reads the bytes as big-endian two's complement, so a first byte of 0x80 or
		// more gives a negative value that abs() flips; e.g. {0xFF} is -1 and becomes 1, and
		// {0x01,0x00} gives 256.
		return handleResult.setBigIntegerRandom(new BigInteger(handleResult.getbResult()).abs());
	}

	// 获取证书内容
	@Override
	public HandleResult getCertInfo(String strCert, int certInfoNo) {
		String prefix = "获取证书内容";
		byte[] bCert;
		String strCertInfo = null;
		X509Cert xc = new X509Cert();
		// A null or empty certificate returns success with a null string.
		if (strCert == null || strCert.length() == 0) {
			return new HandleResult(0, prefix, strCertInfo);
		}
		if (Base64.isBase64String(strCert)) {
			bCert = base64ToByte(strCert);
		} else {
			bCert = hexToByte(strCert);
		}
		// If X509Cert throws, strCertInfo was never assigned and is still null, so X509CertJDK16
		// is tried with the same bytes and certInfoNo; if that also throws, the code is -1.
		try {
			strCertInfo = xc.getCertInfo(bCert, certInfoNo);
		} catch (Exception e) {
			if (strCertInfo == null || strCertInfo == ""){
				try {
					X509CertJDK16 x509Bc = new X509CertJDK16();
					strCertInfo = x509Bc.getCertInfo(bCert, certInfoNo);
				} catch (Exception e1) {
					return new HandleResult(-1, prefix);
				}
			}
		}
		
		return new HandleResult(0, prefix, strCertInfo);
	}

	// 读取证书
	@Override
	public HandleResult readCert(SocketDataAbstract socketDataAbstract,
			int certNo, int dwFlags) {
		String prefix = "读取证书";
		int errCode = 0;
		RecvData recvData = new RecvData();
		// Any exception from the client becomes code -1; the certificate's output encoding follows
		// dwFlags.
		try {
			errCode = authClient.Crypt_ReadCert(socketDataAbstract,
					certNo, recvData);
		} catch (Exception e) {
			errCode = -1;
		}
		return handleResultDataConvert(errCode, prefix, recvData, dwFlags);

	}

	// 获取证书友好名称
	@Override
	public HandleResult getCertName(SocketDataAbstract socketDataAbstract) {
		String prefix = "获取证书名称";
		// Reads certificate number 2 with flags 0, so the certificate arrives as a hex string,
		// which getCertInfo decodes before extracting item 27.
		HandleResult handleResult = readCert(socketDataAbstract, 2, 0);
		if (handleResult.isError()) {
			return handleResult;
		}
		int certInfoNo = 27;
		HandleResult cerInfoResult = getCertInfo(handleResult.getStrResult(),certInfoNo);
		if (cerInfoResult.isError()) {
			return cerInfoResult;
		}
		// The readCert result object is reused, so lenResult still holds the certificate length
		// while strResult is replaced by the name.
		return handleResult.setStrResult(cerInfoResult.getStrResult());
	}

	// 获取证书状态（证书二进制数组格式）
	@Override
	public HandleResult getCertStatus(
			SocketDataAbstract socketDataAbstract, byte[] bCertInfo,
			int ibCertInfo, int dwFlags) {

		String prefix = "获取证书状态";
		// Only the length is checked; bCertInfo is passed on as is.
		if (ibCertInfo == 0) {
			return new HandleResult(ERR_DATA_LENGTH, prefix);
		} else {
			return handleResultGetCertStatus(socketDataAbstract, dwFlags,prefix, bCertInfo, ibCertInfo);
		}
	}

	// 获取证书状态（证书16进制字符串或者Base64字符串
	// 格式）
	@Override
	public HandleResult getCertStatus(SocketDataAbstract socketDataAbstract,
			String CertInfo, int dwFlags) {
		String prefix = "获取证书状态";
		byte[] bCertInfo;
		int ibCertInfo;
		if (CertInfo.length() == 0) {
			return new HandleResult(ERR_DATA_LENGTH, prefix);
		}
		// Base64 is tried first; a non-Base64 string of odd length is rejected with 9 before hex
		// decoding.
		if (Base64.isBase64String(CertInfo)) {
			bCertInfo = base64ToByte(CertInfo);
			ibCertInfo = bCertInfo.length;
		} else if (CertInfo.length() % 2 != 0) {
			return new HandleResult(ERR_DATA_LENGTH, prefix);
		} else {
			bCertInfo = hexToByte(CertInfo);
			ibCertInfo = bCertInfo.length;
		}
		return handleResultGetCertStatus(socketDataAbstract, dwFlags,prefix, bCertInfo, ibCertInfo);
	}
	/**
	 * 计算摘要
	 */
	@Override
	public HandleResult HashData(SocketDataAbstract socketDataAbstract,
			String hashData, int hashDataLen, String hashAlg) {
		// Unlike digestData, this hashes through the connection, and hashDataLen must be nonzero.
		String prefix = "数据摘要";
		if (isEmpty(hashData) || hashDataLen == 0) {
			return new HandleResult(ERR_DATA_LENGTH, prefix);
		}
		byte[] byteData;
		if (hashDataLen * 2 == hashData.length()) {
			byteData = hexToByte(hashData);
			hashDataLen = byteData.length;
		} else {
			byteData = CommonMethod.strToByte(hashData);
			hashDataLen = byteData.length;
		}
		// No default name applies here; hashAlg goes to Crypt_AlgNameToAlgId as given.
		int signAlgid = authClient.Crypt_AlgNameToAlgId(hashAlg);
		if (signAlgid == 58) {
			return new HandleResult(signAlgid, prefix);
		}
		RecvData recvData = new RecvData();
		int errCode = authClient.Crypt_Hash(socketDataAbstract, byteData, hashDataLen, signAlgid,recvData);
		return handleResult(errCode, prefix, recvData);

	}
	
	/**
	 * The status comes back as the decimal string of getRecvLen(), not from the data bytes; e.g. a
	 * recvLen of 1 gives "1".
	 */
	private HandleResult handleResultGetCertStatus(SocketDataAbstract socketDataAbstract, int dwFlags,
			String prefix, byte[] bCertInfo, int ibCertInfo) {
		RecvData recvData = new RecvData();
		int errCode = authClient.Crypt_GetCertStatus(socketDataAbstract, bCertInfo,
				ibCertInfo, dwFlags,recvData);
		HandleResult handleResult = new HandleResult(errCode, prefix);
		if (handleResult.isError()) {
			return handleResult;
		}else {
			return handleResult.setStrResult(String.valueOf(recvData.getRecvLen()));//证书吊销状态
		}
		
	}
	/**
	 * 兼容第九代密码机的数字信封，已不推荐使用。
	 * */
	@Deprecated
	@Override
	public HandleResult envelopDataforD9(SocketDataAbstract socketDataAbstract,
			String strRecipientInfo, String strData, int lenData,
			String strEncAlgid, String strSignAlgid, int dwFlags) {
		// Same steps as envelopData, but dwFlags is passed without adding SIGN_INCLUDE_DATA or
		// clearing bits 16–23. The output encoding is applied inline from the original flags.
		String prefix = "数字信封";
		if (isEmpty(strData)) {
			return new HandleResult(ERR_DATA_LENGTH, prefix);
		}
		if (lenData == 0) {
			lenData = strData.length();
		}
		int flags = dwFlags;
		int bufLen = lenData * 2 + 1;
		String strTime = "";
		byte[] byteTime = new byte[8];
		if ((flags & SIGN_INCLUDE_ATTR) != 0) {
			strTime = CommonMethod.getDate("yyyyMMdd HH:mm:ss");
			byteTime = timeStrToByte(strTime);
		}
		byte[] byteReceiverInfo = null;
		if ((flags & 0xFF000000) == 0x50000000){
			byteReceiverInfo = CommonMethod.strToByte(strRecipientInfo);
		}
		else if (Base64.isBase64String(strRecipientInfo)) {
			byteReceiverInfo = Base64.decode(strRecipientInfo);
		} else {
			byteReceiverInfo = hexToByte(strRecipientInfo);
		}

		int lenReceiverInfo = byteReceiverInfo.length;
		byte[] byteData;
		int srcLen;
		if (lenData * 2 == strData.length()) {
			byteData = hexToByte(strData);
			srcLen = byteData.length;
		} else {
			byteData = CommonMethod.strToByte(strData);
			srcLen = byteData.length;
		}
		if (isEmpty(strEncAlgid)) {
			strEncAlgid = "SSF33";
		}
		int encAlgid = authClient.Crypt_AlgNameToAlgId(strEncAlgid);

		int	signAlgid;
		if (isEmpty(strSignAlgid)) {
			signAlgid = 0; // 没有签名算法
			dwFlags |= SIGN_EXCLUDE_SIGN; // 数字信封中
			// 无签名结果
		}
		else {
			signAlgid = authClient.Crypt_AlgNameToAlgId(strSignAlgid);
		}

		RecvData recvData = new RecvData();
		int errCode = authClient.Crypt_EnvelopData(socketDataAbstract, byteData, srcLen, encAlgid,
				                                           byteReceiverInfo, lenReceiverInfo, signAlgid, byteTime,
				                                           dwFlags, recvData);
		HandleResult handleResult = new HandleResult(errCode, prefix);
		if (!handleResult.isError()) {
			// Same encoding rule as handleResultDataConvert; in addition, bResult holds the raw
			// reply.
			if ((flags & 0x00400000) != 0) {
				if ((flags & 0x00010000) == 0) {
					handleResult.setStrResult(Base64.encode(recvData.getRecvData(), recvData.getRecvLen()));
				}
				else {
					handleResult.setStrResult(Base64.encodeLfCr(recvData.getRecvData(), recvData.getRecvLen()));
				}
			}
			else {
				handleResult.setStrResult(byteToHex(recvData.getRecvData()));
			}
			handleResult.setLenResult(recvData.getRecvLen()).
					setbResult(recvData.getRecvData());
		}
		return handleResult;

	}
	@Override
	public HandleResult verifyACert(SocketDataAbstract socketDataAbstract,String cert){
		// An empty certificate gives 9 and an undecodable one gives 10; otherwise only the
		// client's error code is returned.
		String prefix = "验证证书链";
		if (cert == null || cert.length() == 0) {
			return new HandleResult(ERR_DATA_LENGTH, prefix);
		} else {
			byte[] certData;
			if (Base64.isBase64String(cert)) {
				certData = Base64.decode(cert);
			} else {
				certData = hexToByte(cert);
			}
			if (certData == null) {
				return new HandleResult(10, prefix);
			}
			else {
				int errCode = authClient.Crypt_VerifyACert(socketDataAbstract, certData);
				return new HandleResult(errCode,prefix);
			}
		}
	}

	public SocketDataAbstract openDeviceBySocketData(SocketDataAbstract socketDataAbstract,
													 String strContainer, String strProvider, int dwProvType, String passwd){
		// Passes container, provider, provider type and password to Crypt_OpenDevice and returns
		// the SocketDataAbstract it gives back, the type every other method takes as its
		// connection.
		return authClient.Crypt_OpenDevice(socketDataAbstract,strContainer, strProvider, dwProvType, passwd);
	}

	@Override
	public byte[] byteCopyToByte(byte[] byteData, int startPos, int bLen){
		// Copies bLen bytes from startPos; System.arraycopy throws IndexOutOfBoundsException if
		// the range runs past the source.
		byte[] newByte = new byte[bLen];
		System.arraycopy(byteData,startPos,newByte,0,bLen);
		return newByte;
	}

	//处理返回结果
	private HandleResult handleResult(int errCode, String errMsg,RecvData recvData) {
		// On success, strResult is hex of the whole getRecvData array and bResult is that same
		// array; on error both stay unset.
		HandleResult handleResult = new HandleResult(errCode, errMsg);
		if (!handleResult.isError()) {
			handleResult.setStrResult(byteToHex(recvData.getRecvData())).
					setbResult(recvData.getRecvData());
		}
		return handleResult;
	}

	// 服务器端产生随机数
	private HandleResult handleResultServerRandom(int errCode,String errMsg,
												  RecvData recvData) {
		// Builds on handleResult and then adds the server random from getRecvData1 as hex.
		HandleResult handleResult = handleResult(errCode, errMsg, recvData);
		if (!handleResult.isError()) {
			handleResult.setServerRandom(byteToHex(recvData.getRecvData1()));
		}
		return handleResult;
	}

	/**
	 * Adds recvLen to the handleResult output; bResult is set again to the same array.
	 */
	private HandleResult handleResultDEncrypt(int errCode,String errMsg,RecvData recvData) {
		HandleResult handleResult = handleResult(errCode, errMsg, recvData);
		if (!handleResult.isError()) {
			handleResult.setLenResult(recvData.getRecvLen());
			handleResult.setbResult(recvData.getRecvData());
		}
		return handleResult;
	}

	/**
	 * Picks the output by dwFlags bits: 0x00400000 with 0x00010000 clear gives Base64.encode, both
	 * set give Base64.encodeLfCr, e.g. 0x00410000, and 0x00400000 clear gives hex of the whole
	 * array, ignoring 0x00010000. Base64 encodes only lenResult bytes, and lenResult is set on
	 * every success.
	 */
	private HandleResult handleResultDataConvert(int errCode,String errMsg,RecvData recvData,
												 int dwFlags){
		 byte [] byteHash = recvData.getRecvData();
		 int lenResult = recvData.getRecvLen();
		HandleResult handleResult = new HandleResult(errCode,errMsg);
		if(handleResult.isError()){
			return handleResult;
		}
		handleResult.setLenResult(lenResult);
		if ((dwFlags & 0x00400000) != 0) {
			if ((dwFlags & 0x00010000) == 0)  {
				handleResult.setStrResult(Base64.encode(byteHash, lenResult));
			}else{
				handleResult.setStrResult(Base64.encodeLfCr(byteHash, lenResult));
			}
		}else{
			handleResult.setStrResult(byteToHex(byteHash));
		}
		return handleResult;
	}

	private boolean isEmpty(String str){
		// Only null and "" count as empty; a blank string such as " " does not.
		return str == null || str.equals("");
	}
}
