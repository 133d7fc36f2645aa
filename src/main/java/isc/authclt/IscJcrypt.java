/*
 * Facade that keeps device parameters in a ParamSocketData and forwards each crypto operation to
 * an IscInterface proxy built in the constructor. openDevice only records those parameters, and
 * most later operations pass the same paramData to the service. Most calls hand the returned
 * HandleResult to handleResult, which copies its code, message, result string and serial number
 * into public fields and returns the code. Each such call overwrites the fields left by the
 * previous one, so callers read outputs right after each call. closeDevice clears the parameters
 * and returns any socket data to SocketPool.
 */
package isc.authclt;

import isc.pool.SocketPool;
import isc.services.IscInterface;
import isc.services.proxy.IscHandleProxy;
import isc.vo.HandleResult;
import isc.vo.ParamSocketData;
import isc.vo.abstracts.SocketDataAbstract;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.Properties;

public class IscJcrypt {
	/**
	 * 链接初始化参数
	 * **/
	private IscInterface iscService;
	/**
	 * Filled by openDevice and cleared by closeDevice; passed to most service calls, and
	 * getCertName also changes its container name.
	 */
	private ParamSocketData paramData=new ParamSocketData();
	/**
	 * The next four fields are overwritten by every call that goes through handleResult.
	 */
	public String strResult = "";
	public int errCode = 0;
	public String errMsg = "";
	public String serialNumber = "";
	/**
	 * One-element array that only resetReturnValue writes in this class (it sets element 0 to 0).
	 */
	public int[] lenResult = new int[1];
	
	/**
	 * 打开加密设备
	 * 
	 * @return
	 */
	public int openDevice() {
		// Uses an empty container, provider "authclt" and type 0x604; the null password is
		// replaced in the four-argument overload.
		return openDevice("", "authclt", 0x604, null);
	}

	/**
	 * 打开加密设备
	 * 如果要指定IP，则使用#分割，示例IP#container指定ip地址或域名列表，多个以逗号分割
	 * @param strContainer
	 *            keyindex
	 * @return
	 */
	public int openDevice(String strContainer) {
		return openDevice(strContainer, "authclt", 0x604, null);
	}

	/**
	 * 打开加密设备
	 * 
	 * @param strContainer
	 * @param strProvider
	 * @return
	 */
	public int openDevice(String strContainer, String strProvider) {
		// Prefixes the provider unless it already contains "authclt", e.g. "abc" becomes
		// "authclt~abc". A null provider throws here, before the null check in the four-argument
		// overload.
		int iFlag =strProvider.indexOf ("authclt"); 
		if(iFlag==-1)  strProvider="authclt~"+strProvider;
		return openDevice(strContainer, strProvider, 0x604, null);
	}

	/**
	 * 打开加密设备
	 * 
	 * @param strContainer
	 * @param strProvider
	 * @param dwProvType
	 * @return
	 */
	
	public int openDevice(String strContainer, String strProvider,
			int dwProvType) {
		return openDevice(strContainer, strProvider, dwProvType, null);
	}

	
	public int openDevice(String strContainer, String strProvider,
			int dwProvType, String passwd) {
		if (isEmpty(strProvider))
			strProvider = "authclt";
		
		// A null or empty password, or "88880001", is replaced by the SMS4 output for a fixed
		// string; any other password is passed through unchanged.
		if (isEmpty(passwd) || passwd.equals("88880001")) {
			passwd="2f378b3b2efeb6b87fcff728ea13107c";
			SMS4 sm4=new SMS4();
			passwd=sm4.sms4(passwd, 8,1);
		}
		// Zero falls back to 0x604, the same default the shorter overloads pass.
		if (dwProvType == 0) dwProvType = 0x604;
		
		// #前表示外部传入的ip或域名列表，多个以逗号分割，如 ip1,ip2#CKId
		int indexOfIp=strContainer.indexOf("#");
		String[] ipList=null;
		if (indexOfIp>=0) {
			String ipStr=strContainer.substring(0, indexOfIp);
			strContainer=strContainer.substring(indexOfIp+1);
			
			ipList=ipStr.split(",");
		}
		paramData.setStrProvider(strProvider).setDwProvType(dwProvType).setPasswd(passwd).setIpList(ipList).setContainerName(strContainer);
		// No service call is made; the result is built locally with code 0.
		return handleResult(new HandleResult(0,"打开加密设备"));
	}

	/**
	 * 关闭加密设备
	 * 
	 * @return
	 */
	public int closeDevice() {
		// The ip list is not cleared here, so a later openDevice without '#' overwrites it with
		// null.
		paramData.setStrProvider("").setDwProvType(0).setPasswd("").setContainerName("");
		try{
			// Any failure while stopping or returning the socket is swallowed, so closing still
			// reports through handleResult.
			SocketDataAbstract socketDataAbstract =paramData.stopClientHello();
			 if (socketDataAbstract!=null)
				 SocketPool.getInstance().callBack(socketDataAbstract);
		}catch(Throwable e){
			
		}
		// Passes the current strResult, so the previous call's result text survives into this
		// result.
		return handleResult(new HandleResult(0,"关闭加密设备",strResult));
	}

	private boolean isEmpty(String value) {
		return value == null || value.equals("");
	}
	public static void setConfigFilePath(String strConfigFilePath) throws IOException {
		AuthClient.setConfigFilePath(strConfigFilePath);
	}
	
	/**
	 * Copies twelve strings into Properties. Properties rejects null values with
	 * NullPointerException, so every argument must be non-null.
	 */
	public void setConfInfo(String hostip1,String port,String timeOut,String hourTime,String minTime,String minSockets,String maxSockets,String cycleTime,String strContainer,String beginNo,String endNo,String strProvType) {
		Properties properties=new Properties();
		properties.setProperty("hostip1", hostip1);
		properties.setProperty("port", port);
		properties.setProperty("timeOut", timeOut);
		properties.setProperty("hourTime", hourTime);
		properties.setProperty("minTime", minTime);
		properties.setProperty("minSockets", minSockets);
		properties.setProperty("maxSockets", maxSockets);
		properties.setProperty("strContainer", strContainer);
		properties.setProperty("beginNo", beginNo);
		properties.setProperty("endNo", endNo);
		properties.setProperty("cycleTime", cycleTime); 
		properties.setProperty("strProvType", strProvType);
		AuthClient.setConfigProperties( properties);
	}
	
	public void setConfInfo(Properties properties) {
		AuthClient.setConfigProperties( properties);
	}
	 
	public IscJcrypt(){
		// Every iscService method call is routed to the handler returned by
		// IscHandleProxy.getIscHandleProxy().
		this.iscService=(IscInterface) Proxy.newProxyInstance(IscJcrypt.class.getClassLoader(),  new Class[]{IscInterface.class}, IscHandleProxy.getIscHandleProxy());
	}
	
	@SuppressWarnings("deprecation")
	public int getHashAlgId(byte[] byteSign) {
		// The service value is returned directly without handleResult, so the fields are cleared
		// first to avoid showing stale results.
		resetReturnValue(); // 避免上次结果影响结果值
		return iscService.getHashAlgId(byteSign);
	}

	@SuppressWarnings("deprecation")
	public String toString2(byte[] byteData, int startPos, int bLen){
		// These conversion helpers return the service value directly and leave the result fields
		// untouched.
		return iscService.toString2(byteData,startPos,bLen);
	}
	
	@SuppressWarnings("deprecation")
	public byte[] base64Tobyte(String base64Data){
		return iscService.base64ToByte(base64Data);
	}
	
	@SuppressWarnings("deprecation")
	public String byteTobase64(byte[] data){
		return iscService.byteToBase64(data);
	}
	
	@SuppressWarnings("deprecation")
	private byte[] byteCopyToByte(byte[] byteData,int startPos, int bLen){
		return iscService.byteCopyToByte(byteData, startPos, bLen);
	}

	public String byteToHex(byte[] bytes){
		return iscService.byteToHex(bytes);
	}
	
	public String timeByteToStr(byte[] byteTime){
		return iscService.timeByteToStr(byteTime);
	}
	
	public byte[] timeStrToByte(String strTime)
	{
		return iscService.timeStrToByte(strTime);
	}
	public byte[] hexToByte(String data){
		return iscService.hexToByte(data);
	}

	
	public int clientAuth(String serverHelloInfo)  {
		// Uses the parameters stored by openDevice.
		return handleResult(iscService.clientAuth(paramData, serverHelloInfo));
	}

	/**
	 * 客户端后台连接SocketPool
	 * 参数flags为0：无需等待后台SocketPool连接完成，大于0，表示等待时间，单位秒
	 * **/
	public int clientHello(int flags) {
		return handleResult(iscService.clientHello(paramData, flags));
	}
	
	

	public String serverHello(String clientHelloInfo) {
		HandleResult	handleResult = iscService.serverHello(paramData, clientHelloInfo);
		handleResult(handleResult);
		// The result fields are set as usual; callers check errCode before using the returned
		// random.
		return handleResult.getServerRandom();
	}
	
	public int serverAuth(String strClientAuth,
			String strServerRandom)  {
		return handleResult(iscService.serverAuth(paramData, strClientAuth, strServerRandom));
	}

	public int sign(String strData, int lenData,
			String strSignAlgId, int flags)  {
		return handleResult(iscService.sign(paramData, strData, lenData, strSignAlgId, flags));
	}

	public int signData(String strData, int lenData, String strSignAlgid) {
		// Defaults to a null time and flags 0.
		return signData(strData, lenData, strSignAlgid, null, 0);
	}
	
	
	public int signData(String strData, int lenData, String strSignAlgid, String strTime, int dwFlags){
		return handleResult(iscService.signData(paramData, strData, lenData, strSignAlgid, strTime, dwFlags));
	}
	
	public int signFile(String strFileName, String strSignAlgid) {
		return signFile(strFileName, strSignAlgid, null, 0);
	}
	public int signFile(String strFileName, String strSignAlgid, String strTime, int dwFlags) {
		return handleResult(iscService.signFile(paramData, strFileName, strSignAlgid,strTime,dwFlags));
	}

	/**
	 * 验证签名数据
	 * 
	 * @param strSignedData
	 * @param strSrcData
	 * @param lenSrcData
	 * @param strKeyInfo
	 * @return
	 */
	public int verify(String strSignedData, String strSrcData,
			int lenSrcData, String strKeyInfo)  {
		// Defaults to flags 0 (source not hashed) and "SHA1withRSA".
		return verify( strSignedData,  strSrcData,
				 lenSrcData,  strKeyInfo, 0,  "SHA1withRSA");
	}
	
	/**
	 * 验证签名数据
	 * 
	 * @param strSignedData
	 * @param strSrcData
	 * @param lenSrcData
	 * @param strKeyInfo
	 * @param flags 0：原文无HASH，1：原文已经HASH
	 * @param strSignAlgId
	 * @return
	 */
	public int verify(String strSignedData, String strSrcData,
			int lenSrcData, String strKeyInfo, int flags, String strSignAlgId)  {
		return handleResult(iscService.verify(paramData, strSignedData, strSrcData, lenSrcData, strKeyInfo, flags, strSignAlgId));
	}

	public int verifySign(String strSignedData, String strSrcData, int lenSrcData,
			String strCert)  {
		return verifySign(strSignedData,  strSrcData,  lenSrcData,  strCert, 0);
	}
	public int verifySign(String strSignedData, String strSrcData, int lenSrcData,
			String strCert,int flags)  {
		return handleResult(iscService.verifySign(paramData, strSignedData, strSrcData, lenSrcData, strCert, flags));
	}
	
	public int verifySignFile(String strSignedData, String strFileName,
			String strCert)  {
		return handleResult(iscService.verifySignFile(paramData, strSignedData, strFileName, strCert));
	}


	// 对数据进行摘要
	public int digestData(String strData)  {
		// Passes length 0, "SHA1" and flags 0.
		return digestData(strData,0,"SHA1",0);
	}
		
	
	public int digestData(String strData, int lenData, String strAlgid)  {
		return digestData(strData,lenData,strAlgid,0);
	}
	public int digestData(String strData, int lenData, String strAlgid,int dwFlags )  {
		// Unlike most operations, this service call does not receive paramData.
		return handleResult(iscService.digestData(strData, lenData, strAlgid, dwFlags));
	}
	

	public int encrypt(byte[] bEncData, byte[] bKey,
			String strEncAlgId)  {
		return handleResult(iscService.encrypt(paramData, bEncData, bKey, strEncAlgId));
	}

	public int dencrypt(byte[] bDencData, byte[] bKey,
			String strDencAlgId)  {
		return handleResult(iscService.dencrypt(paramData, bDencData, bKey, strDencAlgId));
	}

	public int envelopData(String strRecipientInfo, String strData,
			int lenData, String strEncAlgid, String strSignAlgid)  {
		return envelopData(strRecipientInfo,strData,lenData,strEncAlgid,strSignAlgid,0);
	}

	public int envelopData(String strRecipientInfo, String strData,
			int lenData, String strEncAlgid)  {
		return envelopData(strRecipientInfo,  strData,
				 lenData,  strEncAlgid,null,0);
	}

	public int envelopData(String strRecipientInfo, String strData)  {
		// Passes length 0, "SSF33", no sign algorithm and flags 0.
		return envelopData(strRecipientInfo, strData, 0, "SSF33", null, 0);
	}

	/*
	 * 对数据进行数字信封封装
	 * strRecipientInfo：接收者公钥证书或接收者信封公钥
	 * 
	 * 
	 * 
	 * flags = 0 strRecipientInfo为数字证书（与按SGD规范1.2.1兼容）
	 *         1 strRecipientInfo为信封公钥
	 *         16 strData已经进行hash运算，只进行私钥签名
	 *         2 ISCPPA_ENVDATA_NOCERT (0x2) 不包含签名证书
     *         8 ISCPPA_ENVDATA_INCHASHDATA (0x8) 签名内包含带Hash的原始数据 
     *         24 ISCPPA_ENVDATA_INCPLAINDATA (0x18) 签名内包含原始数据
     *         4 ISCPPA_ENVDATA_NOSIGN (0x4) 不签名值
	 */
	public int envelopData(String strRecipientInfo, String strData,
			int lenData, String strEncAlgid, String strSignAlgid,int dwFlags)  {
		return handleResult(iscService.envelopData(paramData, strRecipientInfo, strData, lenData, strEncAlgid, strSignAlgid, dwFlags));
	}

	
	/**
	 * 对已有签名信息的数字信封拆包
	 * 
	 * @param strEnvelopedData
	 * @return
	 */
	public int unenvelopData(String strEnvelopedData) {
		// Passes a null signer certificate.
		return unenvelopData(strEnvelopedData, null);
	}

	/**
	 * 对已有签名信息的数字信封拆包
	 * 
	 * @param strEnvelopedData
	 * @param strSignerCert
	 *            签名都证书
	 * @return
	 */
	public int unenvelopData(String strEnvelopedData, String strSignerCert)
			 {
		return handleResult(iscService.unenvelopData(paramData, strEnvelopedData, strSignerCert));
	}

	public byte[] getRandom(int randomLen) {
		// Uses the same service call as getBigIntegerRandom but returns the byte form of the
		// result.
		HandleResult handleResult=iscService.getBigIntegerRandom(paramData, randomLen);
		handleResult(handleResult);
		return handleResult.getbResult();
	}
	public BigInteger getBigIntegerRandom(int randomLen) {
		HandleResult handleResult=iscService.getBigIntegerRandom(paramData, randomLen);
		handleResult(handleResult);
		return handleResult.getBigIntegerRandom();
	}

	public String getCertInfo(String strCert, int certInfoNo) {
		// Bypasses handleResult, so errCode, errMsg and the other result fields keep their
		// previous values.
		return iscService.getCertInfo(strCert, certInfoNo).getStrResult();
	}
	

	public int readCert(int certNo) {
		return readCert(certNo, 0);
	}
	
	public int readCert(int certNo, int dwFlags) {
		return handleResult(iscService.readCert(paramData,certNo,dwFlags));
	}

	/*
	 * 获取证书名称
	 */
	public int getCertName(String strContainer)  {
		// An empty container returns code 9 without calling the service. Otherwise the stored
		// container is replaced, which affects every later call.
		if (isEmpty(strContainer)) return handleResult(new HandleResult(9,"读取证书名称"));
		paramData.setContainerName(strContainer);
		return handleResult(iscService.getCertName(paramData));
	}

	public int getCertStatus(byte[] bCertInfo,int ibCertInfo)  {
		// Uses flags 0X60 by default.
		errCode=getCertStatus(bCertInfo,ibCertInfo,0X60);
		return errCode;
	}
	
	/**
	 * 判断证书状态
	 * @param bCertInfo
	 * @param ibCertInfo
	 * @param dwFlags
	 * @return
	 */
	public int getCertStatus(byte[] bCertInfo,int ibCertInfo,int dwFlags)  {
		return handleResult(iscService.getCertStatus(paramData, bCertInfo, ibCertInfo, dwFlags));
	}

	public int getCertStatus(String CertInfo)  {
		return getCertStatus(CertInfo, 0X60);
	}
	
	/**
	 * 判断证书状态
	 * @param CertInfo
	 * @param dwFlags
	 * @return
	 */
	public int getCertStatus(String CertInfo, int dwFlags)  {
		return handleResult(iscService.getCertStatus(paramData, CertInfo, dwFlags));
	}
	
	/**
	 * 验证根证书
	 * @param certInfo
	 * @return
	 */
	public int verifyACert(String certInfo)  {
		return handleResult(iscService.verifyACert(paramData, certInfo));
	}
	
	public String getSerialnumber(String strCert) {
		// Returns null for a null or empty certificate; otherwise asks for certificate info number
		// 1.
		if (isEmpty(strCert)) return null;
		return getCertInfo(strCert, 1);
	}
	
	
	public int HashData(String hashData,int hashDataLen,String hashAlg) {
		return handleResult(iscService.HashData(paramData, hashData, hashDataLen, hashAlg));
	}

	// 已弃用，GB签名
	@Deprecated
	public int EnvelopD9ing(String strData,int dwFlags )  {
		return EnvelopD9ing(strData,0,"GBECSM3",dwFlags);
	}
	@Deprecated
	public int EnvelopD9ing(String strData,String strSignAlgId,int dwFlags )  {
		return EnvelopD9ing(strData,0,strSignAlgId,dwFlags);
	}
	
	@Deprecated
	public int EnvelopD9ing(String strData,int lenData,int dwFlags )  {
		return EnvelopD9ing(strData,lenData,"GBECSM3",dwFlags );
	}
	

	@Deprecated
	public int EnvelopD9ing(String strData,int lenData, String strSignAlgId, int dwFlags )  {
		// Subtracts a fixed offset before forwarding, e.g. 0x26F00010 becomes 0x10.
		dwFlags=dwFlags-0x26F00000;
		// Uses an empty recipient and "GBSMS4_CBC" encryption.
		return envelopDataforD9("",strData,lenData,"GBSMS4_CBC",strSignAlgId,dwFlags);
	}
	
	
	@Deprecated
	public int envelopDataforD9(String strRecipientInfo, String strData,int lenData, String strEncAlgid, String strSignAlgid,int dwFlags){
		return handleResult(iscService.envelopDataforD9(paramData, strRecipientInfo, strData, lenData, strEncAlgid, strSignAlgid, dwFlags));
	}
	// 签名end
	
	private int handleResult(HandleResult handleResult){
		// lenResult is not touched here; only resetReturnValue clears it.
		errCode=handleResult.getErrCode();
		errMsg=handleResult.getErrMsg();
		strResult=handleResult.getStrResult();
		serialNumber=handleResult.getSerialNumber();
		return errCode;
	}
	

	
	public String getStrResult() {
		return strResult;
	}



	public int getErrCode() {
		return errCode;
	}



	public String getErrMsg() {
		return errMsg;
	}

	public String getErrMsg(int errCode) {
		// Also overwrites the errMsg field with the looked-up text.
		errMsg = CryptError.Crypt_GetErrorMsg(errCode);
		return errMsg;
	}

	public String getErrMsg(String prefix, int errCode) {
		// A prefix of "sign" with code 5 yields "sign--" followed by the message for 5; an empty
		// or null prefix yields only the message.
		if (isEmpty(prefix))
			return getErrMsg(errCode);
		else
			return prefix + "--" + getErrMsg(errCode);
	}
	

	public String getSerialNumber() {
		return serialNumber;
	}



	public int[] getLenResult() {
		return lenResult;
	}

	
	/**
	 * Puts every result field back to its empty state, including lenResult[0].
	 */
	public void resetReturnValue() {
		errCode=0;
		errMsg="";
		strResult="";
		serialNumber="";
		lenResult[0]=0;
	}

}
