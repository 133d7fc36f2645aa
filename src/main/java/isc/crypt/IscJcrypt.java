/*
 * Exposes a native cryptographic device library through JNI: opening, logging in to and closing a
 * device, reading certificates, hashing, signing, verifying, enveloping and a server-side
 * hello/authentication exchange. Each public operation turns its string inputs into bytes, calls
 * one or more native functions with the handle kept in hProv, and records the outcome in the
 * public fields. errCode holds the native return code, errMsg holds a labelled message from
 * makeErrMsg, and strResult holds the hex or Base64 output. Inputs are decoded as Base64 when the
 * string is classified as type 64, as hex when the length matches, and otherwise as raw string
 * bytes. openDevice must succeed first so that hProv is non-zero. Every call overwrites the shared
 * fields, so read a result before making the next call.
 */
package isc.crypt;

import isc.base64.Base64;
import isc.log.IscLog;
import isc.util.CommonMethod;

public class IscJcrypt
{
	/**
	 * Output of the last successful operation as hex, Base64, decoded text or the container name.
	 * A failed operation does not assign it, so it keeps the previous operation's value.
	 */
	public String strResult;
	/**
	 * One-element length cell shared with the native calls. Callers set it to the output buffer's
	 * capacity just before each call, and the native side replaces it with the number of bytes
	 * produced.
	 */
	public int[] lenResult = new int[1];
	/**
	 * Code returned by the most recent operation; 0 means success. Most methods pass it to
	 * makeErrMsg to build errMsg.
	 */
	public int errCode;
	/**
	 * Filled by isDeviceOpened() with the current handle, so a non-zero value means a device is
	 * open.
	 */
	public int isDeviceOpened;
	public String errMsg;

	public String serialNumber;
	
	static 
	{
		// Runs once at class initialization. If the library cannot be found, initialization fails
		// with UnsatisfiedLinkError and no instance can be created.
		System.loadLibrary( "IscJcryptApi" );
	}

	/**
	 * Prefix written into the begin/end debug log lines so that log entries can be attributed to a
	 * caller.
	 */
	public String userInfo="";
	/**
	 * Native device handle. 0 means no device is open; it is set only after a successful
	 * Crypt_OpenDevice and reset to 0 by closeDevice.
	 */
	private int hProv = 0;

	/**
	 * Native entry points return 0 on success or an error code. Where a length is passed as int[],
	 * the callers below store the buffer capacity in it before the call and read the produced
	 * length from it afterwards.
	 */
	private native int Crypt_OpenDevice( int[] phProv, byte[] strContainer, String strProvider, int dwVersion, int dwFlags);
	private native int Crypt_CloseDevice( int hProv);
	private native int Crypt_WriteCert( int hProv, int dwSlot, byte[] lpData, int dwLength);
	private native int Crypt_ReadCert( int hProv, int dwSlot, byte[] lpData, int[] dwLength);
	private native int Crypt_ReadPublicKey( int hProv, int dwKeySpec, byte[] lpData, int[] dwDataLength);
	private native int Crypt_GenRandom( int hProv, int dwDataLen, byte[] lpData);
	private native int Crypt_Encrypt( int hProv, byte[] lpData, int dwDataLen, int nAlgId, byte[] lpResult, int[] dwResultLen, byte[] lpIV, int dwIVLen);
	private native int Crypt_Decrypt( int hProv, byte[] lpEncrypt, int dwDataLen, int nAlgId, byte[] lpResult, int[] dwResultLen, byte[] lpIV, int dwIVLen);
	private native int Crypt_PublicEncrypt( int hProv, byte[] lpData, int dwDataLen, int nKeyType, byte[] lpResult, int[] dwResultLen, byte[] lpKey, int dwKeyLen);
	private native int Crypt_PrivateDecrypt( int hProv, byte[] lpEncrypt, int dwDataLen, int nKeyType, byte[] lpResult, int[] dwResultLen);
	/**
	 * Overloaded by parameter list with the eight-argument Crypt_SignData below. The signing
	 * methods in this class call the form that takes a time buffer.
	 */
	private native int Crypt_SignData( int hProv, byte[] lpData, int dwDataLen, int nSignType, int dwFlags, byte[] lpResult, int[] dwResultLen);
	private native int Crypt_VerifySign( int hProv, byte[] lpData, int dwDataLen, int nSignType, int nKeyIndex, byte[] lpSign, int dwSignLen, byte[] lpKey, int dwKeyLen);
	private native int Crypt_VerifySignFile( int hProv, String strSignName, int nKeyIndex, int dwHashType, byte[] lpSign, int dwSignLen, byte[] lpKey, int dwKeyLen);
	private native int Crypt_Hash( int hProv, byte[] lpData, int dwDataLen, int dwHashType, byte[] lpResult, int[] dwResultLen);
	private native int Crypt_HashFile( int hProv, String strFileName, int dwHashType, byte[] lpResult, int[] dwResultLen);
	
	/**
	 * Writes at most dwLength bytes of message text and returns the count written; makeErrMsg uses
	 * that count as the string length.
	 */
	private native int Crypt_GetErrorMsg( int nErrCode, byte[] lpErrMsg, int dwLength);
	private native int Crypt_ClientHello( int hProv, int dwAlgID, byte[] lpClientHello, int[] dwClientHelloLen);
	private native int Crypt_ServerHello( int hProv, byte[] lpClientHello,int dwClientHelloLen, byte[] lpServerHello, int[] dwServerHelloLen, byte[] lpServerRandom, int[] dwServerRandomLen);
	private native int Crypt_ClientAuth( int hProv, byte[] lpServerHello,int dwServerHelloLen, byte[] lpClientAuth, int[] dwClientAuthLen);
	private native int Crypt_ServerAuth( int hProv, byte[] lpClientAuth,int dwClientAuthLen, byte[] lpServerRandom, int dwServerRandomLen, byte[] lpResult, int[] dwResultLen, byte[] lpSessionKey, int[] dwSessionKeyLen);
	private native int Crypt_SignData( int hProv, byte[] lpData, int dwDataLen, int dwOID, byte[] lpSignTime,int dwFlags, byte[] lpSignedData, int[] dwSignLen);
	private native int Crypt_Sign( int hProv, byte[] lpData, int dwDataLen, int nKeyIndex, int dwHashType, byte[] lpSign, int[] dwSignLen);
	private native int Crypt_SignHash( int hProv, byte[] lpData, int dwDataLen, int nKeyIndex, int dwHashType, byte[] lpSign, int[] dwSignLen);
	private native int Crypt_VerifySignedData(int hProv, byte[] lpSignedData,int dwSignDataLen, int dwFlags, byte[] lpReceData, int dwDataLen, byte[] lpCert, int dwCertLen);
	private native int Crypt_GetHashAlgId(byte[] lpSignChain, int dwSignLen, int[] lpOId);
	private native int Crypt_EncryptData( int hProv, byte[] lpData, int dwDataLen, int dwOID, byte[] lpResult, int[] dwResultLen, byte[] lpReceipter, int dwReceiverLen);
	private native int Crypt_DecryptData( int hProv, byte[] lpData, int dwDataLen, int dwFlag, byte[] lpResult, int[] dwResultLen, byte[] lpReceipter, int dwReceiverLen);
	private native int Crypt_EnvelopData( int hProv, byte[] lpData, int dwDataLen, int dwEncrAlgId, byte[] lpReceipter, int dwReceipterLen, int dwSignAlgId, byte[] lpSignTime,int dwFlags, byte[] lpEnvelopeData, int[] dwEnvelopeLen);
	private native int Crypt_VerifyEnvelopedData(int hProv, byte[] lpEnvelopData, int dwEnvelopLen, byte[] lpEncrAlgId, int dwFlags, byte[] lpCert, int dwCertLen, byte[] lpReceData, int[] dwReceLen);

	private native int Crypt_Login( int hProv, String strPIN);
	private native int Crypt_AlgNameToAlgId( String strName, int[] lpAlgId);
	private native int Crypt_SignAlgIdToHashAlgId( int nSignAlgId, int[] nHashAlgId);
	private native int Crypt_StringToBinary( String strSource, int dwFlagsFrom, int dwFlagsTo, byte[] lpResult, int dwResultLen);

	/**
	 * Returns the number of bytes written. Callers use that return value, not the hex length, as
	 * the data length.
	 */
	private native int HexStringToByteArray( String strSource, byte[] lpResult, int dwResultLen);
	private native int StringToByteArray( String strSource, byte[] lpResult, int dwResultLen);

	private native int MemCmp( byte[] lpA, byte[] lpB, int dwLen);
	private native int MemMove( byte[] lpA, byte[] lpB, int dwLen);
    //获取X509证书信息
	private native int GetCertInfo( int certLen, byte[] cert,int certInfoNo,int[] certInfoLen,byte[] certInfo);
	
	private static native int HexStringToByte(String sSource,byte[] byteResult);
	private static native int Time_StrToByte(String sSource,byte[] byteResult);
	private static native String Time_ByteToStr( byte[] byteSource);
	private static native String ByteToHexString(byte[] byteSource, int len);
	private static native int toByteArrayLen(String sSource, byte[] byteResult, int len);

/**
 * Output buffer size of 4096 bytes, used for signatures, signed data and handshake messages.
 */
private int MAX_BUFF_LENGTH = 0x1000;
/**
 * Buffer size of 2048 bytes, used for certificates and key information.
 */
private int MAX_CERT_LENGTH = 0x800;

private int AT_KEYEXCHANGE = 1;
/**
 * Passed as the key index when sign() calls Crypt_Sign or Crypt_SignHash.
 */
private int AT_SIGNATURE = 2;

private int CAPUBKEY = 0;
/**
 * Equals the key type that verify() derives from its default flags: 0x20000000 / 0x1000000 = 0x20.
 */
private int PUBKEY_CERTIFICATE = 0x20;
private int PUBKEY_RSA_PKCS1 = 0x30;
private int PUBKEY_RSA_MODULUS = 0x40;


/**
 * Marks the input as an already-computed hash. sign() uses it to choose Crypt_SignHash, and
 * signFile and verifySignFile set it for the native call.
 */
private int SIGN_HASHED_DATA = 0x10;
private int SIGN_INCLUDE_NONE = 0x0;
/**
 * Low-byte signing options such as this one reach Crypt_SignData through the flags & 0xff mask in
 * signData.
 */
private int SIGN_INCLUDE_DATA = 0x01;
private int SIGN_INCLUDE_CERT = 0x01;
private int SIGN_EXCLUDE_SIGN = 0x04;
private int SIGN_INCLUDE_ATTR = 0x08;

/**
 * Format bits live above the low byte and are handled in Java. With this bit set the output is
 * Base64; without it the output is hex.
 */
private int SIGN_FORMAT_B64   = 0x400000;
/**
 * This is SIGN_FORMAT_B64 plus bit 0x00010000. That bit is what switches Base64.encode to
 * Base64.encodeLfCr.
 */
private int SIGN_FORMAT_B64CRLF   = 0x410000;

private int ERR_DATA_LENGTH =0x09;

private int ERR_FUNCTION_PARAM =0x0b;

/**
 * Provider type codes for dwProvType. A value of 0 passed to openDevice selects
 * CRYPT_PROV_TYPE_APKCS11.
 */
private int CRYPT_PROV_TYPE_FILE = 0x100;        //File system
private int CRYPT_PROV_TYPE_IC   = 0x101;        //Smart Card
private int CRYPT_PROV_TYPE_IKEY = 0x102;        //USB KEY
private int CRYPT_PROV_TYPE_CARD = 0x103;        //Security Ca
private int CRYPT_PROV_TYPE_SBOX = 0x104;        //Encryptor
private int CRYPT_PROV_TYPE_GPKCS11 = 0x200;   //PKCS11 Provider 
private int CRYPT_PROV_TYPE_RPKCS11 = 0x204;   //PKCS11 Provider 
private int CRYPT_PROV_TYPE_APKCS11 = 0x604;   //PKCS11 Provider 

/**
 * Opens the container and then logs in with the password. The returned code is the login result if
 * the open succeeded, otherwise the open error. If the login fails, hProv stays set, so
 * closeDevice is still needed.
 */
public int openDevice( String strProvider, String strContainer, int dwProvType, String passwd)
{
	isc.log.IscLog.iscLog.debug(userInfo+"--"+"openDevice()"+"--begin!");
	
    int[] tmpProv = new int[ 1];
    tmpProv[0] = 0;
    // Closes any handle that is already open, so reopening never leaves the earlier device open
    // behind a lost handle.
    if(hProv!=0)
    	closeDevice();
    // Null or empty provider, container or password are each replaced with a built-in default
    // before the native call.
    if(isEmpty(strProvider))
    	strProvider = "authclt";
    if(isEmpty(strContainer))
    	strContainer = "slot1";
    if(isEmpty(passwd))
    	passwd = "88880001";
    
    if(dwProvType == 0)//default provider type
    	dwProvType = CRYPT_PROV_TYPE_APKCS11;
    
    // The container name is passed as bytes, while the provider name is passed as a Java String.
    byte[] byteContainer = CommonMethod.strToByte(strContainer);
    errCode =  Crypt_OpenDevice( tmpProv, byteContainer, strProvider, dwProvType, 0);
    
    if(errCode == 0){
    	// The handle is stored before the login, so it stays set even when the login then fails.
    	hProv =tmpProv[0];
    	errCode = Crypt_Login(hProv,passwd);
        makeErrMsg( errCode);
        errMsg = "打开加密设备时验证用户口令--"+errMsg;
        // Reports the container name that was actually used, including a substituted default.
        strResult = strContainer;
	}
	else{
		makeErrMsg( errCode);
        errMsg = "打开设备--"+errMsg;
	}
    
    isc.log.IscLog.iscLog.debug(userInfo+"--"+"openDevice()"+"--end!");
	return errCode;
}
public void setUserInfo(String et){
	this.userInfo=et;
}

/**
 * Callers treat a result of 64 as "Base64 text"; any other value sends them down the hex or
 * raw-text path.
 */
private int Crypt_GetStringType( String lpSource){
	return Base64.getStringType(lpSource);
}

public int openDevice( String strProvider, String strContainer, int dwProvType)
{
    // Each shorter overload fills the missing arguments with the same defaults that the
    // four-argument form applies to empty values.
    return openDevice( strProvider, strContainer, dwProvType, "88880001");
}

public int openDevice( String strProvider, String strContainer)
{
    return openDevice( strProvider, strContainer, CRYPT_PROV_TYPE_APKCS11, "88880001");
}

public int openDevice( String strProvider)
{
    return openDevice( strProvider, "slot1", CRYPT_PROV_TYPE_APKCS11, "88880001");
}

public int openDevice()
{
    return openDevice( "authclt", "slot1", CRYPT_PROV_TYPE_APKCS11, "88880001");
}

/**
 * Always returns 0; the open state is reported only through the isDeviceOpened field.
 */
public int isDeviceOpened()
{
    errCode = 0;
    isDeviceOpened = hProv;
    makeErrMsg( errCode);
    errMsg = "查询设备--"+errMsg;
    return errCode;
}

public int closeDevice()
{
    isc.log.IscLog.iscLog.debug(userInfo+"--"+"closeDevice()"+"--begin!");
	
    // Only a non-zero handle reaches the native close. With no device open, errCode is returned
    // without a native call.
    if(hProv!=0)
    	errCode = Crypt_CloseDevice( hProv);
    // The handle is cleared whatever the close returned, so a later openDevice will not try to
    // close it again.
    hProv = 0;
    makeErrMsg( errCode);
    errMsg = "关闭加密设备--"+errMsg;
    isc.log.IscLog.iscLog.debug(userInfo+"--"+"closeDevice()"+"--end!");
    return errCode;
}

/**
 * Fetches the text for a code into a 200-byte buffer and decodes it with the platform default
 * charset. Callers then prepend their own operation label.
 */
private void makeErrMsg( int errCode)
{
    byte[] byteMsg = new byte[ 200];
    int len = Crypt_GetErrorMsg( errCode, byteMsg, 200);
    errMsg = new String( byteMsg, 0, len);
}

/**
 * Same lookup as makeErrMsg, but it also returns the text. It overwrites errMsg as a side effect.
 */
public String getErrMsg( int errCode)
{
    byte[] byteMsg = new byte[ 200];
    int len = Crypt_GetErrorMsg( errCode, byteMsg, 200);
    errMsg = new String( byteMsg, 0, len);
    return errMsg;
}

public String getErrMsg( String header, int errCode)
{
    // Without a header only the bare message is returned; with one the result is header + "--" +
    // message.
    if(isEmpty( header))
        return getErrMsg( errCode);
    return header + "--" + getErrMsg( errCode);
}

public String getErrMsg()
{
    return errMsg;
}

/**
 * Reads the certificate in slot certNo into a 2048-byte buffer. Flags containing SIGN_FORMAT_B64
 * give Base64 in strResult; any other flags give hex.
 */
public int readCert( int certNo, int dwFlags)
{
    byte[] byteCER = new byte[ MAX_CERT_LENGTH];

    lenResult[0] = MAX_CERT_LENGTH;
    errCode = Crypt_ReadCert( hProv, certNo, byteCER, lenResult);
    if(errCode == 0)
    {
        if((dwFlags & SIGN_FORMAT_B64) != 0 )
            strResult = Base64.encode( byteCER, lenResult[0]);
        else
            strResult = ByteToHexString( byteCER, lenResult[0]);
    }

    makeErrMsg( errCode);
    errMsg = "读出证书--"+errMsg;
    return errCode;
}

public int readCert( int certNo)
{
    return readCert( certNo, 0);
}

/**
 * Hashes the input on the device. The input is read as hex only when lenData * 2 equals its
 * length, otherwise as raw string bytes. Example: "414243" with lenData 3 hashes 3 bytes, while
 * the same string with lenData 0 hashes 6 text bytes.
 */
public int digestData( String strData, int lenData, String strAlgid, int dwFlags)
{
    byte[] byteData;
    // 64 bytes is enough for digests of up to 512 bits. lenResult carries the actual digest size
    // back from the native call.
    byte[] byteHash = new byte[ 64];
    int[] hashAlgid = new int[1];

    if(isEmpty(strData))
    {
		errCode = ERR_FUNCTION_PARAM;
		makeErrMsg( errCode);
		errMsg = "数据摘要--"+errMsg;
		return errCode;
	} 

    // Once lenData is replaced by the string length, lenData * 2 can only equal that length for an
    // empty string, which was rejected above. So a zero lenData always means text input.
    if(lenData==0)
    {
        lenData = strData.length();
    }

    int len;
    // The buffer is sized at twice lenData but is used only on the hex path; the text path
    // replaces it with a new array.
    int lenBuf = lenData*2;
    byteData = new byte[ lenBuf];

    if(lenData*2==strData.length())
    {
        len = HexStringToByteArray( strData, byteData, lenData);
    }
    else
    {
        byteData=CommonMethod.strToByte(strData);
        len = byteData.length;
    }

    if(isEmpty(strAlgid))
        strAlgid = "SHA1";
    // The algorithm name is mapped to a native id first. An unknown name skips hashing and returns
    // the mapping error.
    errCode = Crypt_AlgNameToAlgId( strAlgid, hashAlgid);
    if(errCode ==0)
    {
        lenResult[0] = byteHash.length;
        errCode = Crypt_Hash( hProv, byteData, len, hashAlgid[0], byteHash, lenResult);
    }

    if(errCode ==0)
    {
        // Output format from the flags: 0x400000 gives Base64 without line breaks, 0x410000 gives
        // Base64 with line breaks, and anything without 0x400000 gives hex.
        if( (dwFlags&SIGN_FORMAT_B64) !=0){
			if((dwFlags&0x00010000)==0){				
				strResult = Base64.encode( byteHash, lenResult[0]);
			}else{					
				strResult = Base64.encodeLfCr( byteHash, lenResult[0]);
			}
		}
        else
            strResult = ByteToHexString( byteHash, lenResult[0]);
    }
    makeErrMsg( errCode);
    errMsg = "数据摘要--"+errMsg;
    return errCode;
}

public int digestData( String strData, int lenData, String strAlgid)
{
    return digestData( strData, lenData, strAlgid, 0);
}

public int digestData( String strData)
{
    return digestData( strData, 0, "SHA1", 0);
}

/**
 * Produces a raw signature with key AT_SIGNATURE. With SIGN_HASHED_DATA the input must be a
 * precomputed hash and Crypt_SignHash is used; without it the data goes to Crypt_Sign.
 */
public int sign( String strData, int lenData, String strSignAlgId, int flags)
{
    byte[] byteData;
    byte[] byteSign = new byte[ MAX_BUFF_LENGTH];

	int[] signAlgid = new int[1];

    if(isEmpty(strData) )
    {
		errCode = ERR_FUNCTION_PARAM;
		makeErrMsg( errCode);
		errMsg = "数字签名--"+errMsg;
		return errCode;
	} 

    if(lenData==0)
    {
        lenData = strData.length();
    }

    int srcLen;
    int lenBuf = lenData*2;
    byteData = new byte[ lenBuf];

    // Hashed input must be Base64 or hex of exactly lenData bytes, and anything else fails with
    // ERR_DATA_LENGTH. A 40-character hex hash therefore needs lenData 20, because with lenData 0
    // the length test 40*2 == 40 fails.
    if( (flags & SIGN_HASHED_DATA) != 0)
    {
        int nType = Crypt_GetStringType( strData);
        if (nType == 64)
        {
        	byteData= Base64.decode(strData);
        	srcLen = byteData.length;
        }
        else
        {            
        	if(lenData*2==strData.length())
        	{
                srcLen = HexStringToByteArray( strData, byteData, lenData);
        	}
        	else
        	{
				errCode = ERR_DATA_LENGTH;
				makeErrMsg( errCode);
				errMsg = "数字签名--"+errMsg;
				return errCode;
        	}
        }
    }
    else
    {
    	// Unhashed input follows the same hex-or-text rule as digestData.
    	if(lenData*2==strData.length())
    	{
            srcLen = HexStringToByteArray( strData, byteData, lenData);
    	}
    	else
    	{
            byteData=CommonMethod.strToByte(strData);
            srcLen=byteData.length;
    	}
    }

	// A null or empty algorithm name falls back to SHA1withRSA, so sign(strData) signs with that
	// algorithm.
	if(isEmpty(strSignAlgId))
		strSignAlgId = "SHA1withRSA";
	errCode = Crypt_AlgNameToAlgId( strSignAlgId, signAlgid);
    if(errCode !=0)
	{
        makeErrMsg( errCode);
	    errMsg = "数字签名--"+errMsg;
	    return errCode;
	}

    // The capacity is reset here because an earlier call may have left a smaller length in the
    // shared lenResult.
    lenResult[0] = MAX_BUFF_LENGTH;
    if( (flags & SIGN_HASHED_DATA) != 0)
        errCode = Crypt_SignHash( hProv, byteData, srcLen, signAlgid[0] ,AT_SIGNATURE, byteSign, lenResult);
    else
    	errCode = Crypt_Sign( hProv, byteData, srcLen, signAlgid[0] ,AT_SIGNATURE, byteSign, lenResult);

    if(errCode ==0 )
    {
        if( (flags&SIGN_FORMAT_B64) !=0){
			if((flags&0x00010000)==0){				
				strResult = Base64.encode( byteSign, lenResult[0]);
			}else{					
				strResult = Base64.encodeLfCr( byteSign, lenResult[0]);
			}
		}
        else
            strResult = ByteToHexString( byteSign, lenResult[0]);
    }

    makeErrMsg( errCode);
    errMsg = "数字签名--"+errMsg;
    return errCode;
}

public int sign( String strData, int lenData, String strSignAlgId)
{
    return sign( strData, lenData, strSignAlgId, 0);
}

public int sign( String strData)
{
    return sign( strData, 0, null, 0);
}

/**
 * Builds signed data through Crypt_SignData. When SIGN_INCLUDE_ATTR is set, a signing time is
 * added: strTime if given, otherwise the current system time. Without that flag the eight time
 * bytes stay zero.
 */
public int signData( String strData, int lenData, String strSignAlgid, String strTime, int flags)
{
    byte[] byteData;
    byte[] byteSign = new byte[ MAX_BUFF_LENGTH];
    byte[] byteTime = new byte[8];

    int[] signAlgid = new int[1];

    if(isEmpty(strData))
    {
		errCode = ERR_DATA_LENGTH;
		makeErrMsg( errCode);
		errMsg = "数字签名--"+errMsg;
		return errCode;
	}

    if(lenData==0)
    {
        lenData = strData.length();
    }

    int lenBuf = lenData*2;
    byteData = new byte[ lenBuf];

    if( (flags & SIGN_INCLUDE_ATTR) != 0)
    {
    	if(isEmpty(strTime))
    		strTime = CommonMethod.getDate("yyyyMMdd HH:mm:ss");// if the time is NULL then take the system time.
        // Converts the "yyyyMMdd HH:mm:ss" text into the eight-byte form that Crypt_SignData
        // takes.
        Time_StrToByte( strTime, byteTime);
    }
    int srcLen;
    if( (flags & SIGN_HASHED_DATA) != 0)
    {
        int nType = Crypt_GetStringType( strData);
        // For hashed input, this clears bit 0 (SIGN_INCLUDE_DATA) and the top byte while keeping
        // the format bits. So a hash is never embedded as content.
        flags = flags & 0x00fffffe;
        if (nType == 64)
        {
        	byteData= Base64.decode(strData);
        	srcLen = byteData.length;
        }
        else
        {
        	// Hashed input follows the same Base64 / exact-length hex rule as sign().
        	if(lenData*2==strData.length())// attention the length
        	{
            	srcLen = HexStringToByteArray( strData, byteData, lenData);
        	}
        	else
        	{
				errCode = ERR_DATA_LENGTH;
				makeErrMsg( errCode);
				errMsg = "数字签名--"+errMsg;
				return errCode;
        	}
        }
    }
    else
    {
    	if(lenData*2==strData.length())// attention the length
    	{
        	srcLen = HexStringToByteArray( strData, byteData, lenData);
    	}
    	else
    	{
            byteData=CommonMethod.strToByte(strData);
			srcLen=byteData.length;
    	}
    }


    if(isEmpty(strSignAlgid))
    	strSignAlgid = "SHA1withRSA";
    errCode = Crypt_AlgNameToAlgId( strSignAlgid, signAlgid);
    if(errCode !=0)
    {
    	makeErrMsg( errCode);
    	errMsg = "数字签名--"+errMsg;
    	return errCode;
    }

    // Only the low byte reaches the native call, and the format bits above it stay in Java.
    // Example: flags 0x400009 sends 0x09 (include data and attributes) and returns Base64.
    int dwFlags = flags & 0x000000ff;

    lenResult[0] = MAX_BUFF_LENGTH;
    errCode = Crypt_SignData( hProv, byteData, srcLen, signAlgid[0], byteTime, dwFlags,  byteSign, lenResult);
    if(errCode == 0 )
    {
        if( (flags&SIGN_FORMAT_B64) !=0){
			if((flags&0x00010000)==0){				
				strResult = Base64.encode( byteSign, lenResult[0]);
			}else{					
				strResult = Base64.encodeLfCr( byteSign, lenResult[0]);
			}
		}
        else
            strResult = ByteToHexString( byteSign, lenResult[0]);
    }

    makeErrMsg( errCode);
    errMsg = "数字签名--"+errMsg;
    return errCode;
}

public int signData( String strData, int lenData, String strSignAlgid, String strTime)
{
	return signData( strData, lenData, strSignAlgid, strTime, 0);
}

public int signData( String strData, int lenData, String strSignAlgid)
{
	return signData( strData, lenData, strSignAlgid, null, 0);
}

public int signData( String strData)
{
    return signData( strData, 0, "SHA1withRSA", null, 0);
}

private boolean isEmpty(String param){
    return null == param || param.equals("");
}

/**
 * Hashes the named file on the device and signs the digest as hashed data. The hash algorithm is
 * the one paired with the signing algorithm by Crypt_SignAlgIdToHashAlgId.
 */
public int signFile( String strFileName, String strSignAlgid, String strTime, int flags)
{
    byte[] byteSign = new byte[ MAX_BUFF_LENGTH];
    byte[] byteHash = new byte[ 64];
    int[] lenHash = new int[ 1];
    int[] signAlgid = new int[1];
    int[] hashAlgid = new int[1];

    int dwFlags = 0;
    byte[] byteTime = new byte[8];
	// Only the low five bits reach the native call. The format bits are still read from the
	// original flags further down.
	dwFlags = flags & 0x1f;

	if(isEmpty(strFileName))
	{
        errCode =ERR_DATA_LENGTH;
		// This early exit sets a fixed message and does not call makeErrMsg.
		errMsg = "文件签名－被签名文件名为空字符串(0x9)";
		return errCode;
    }
	
	if( (dwFlags & SIGN_INCLUDE_ATTR) != 0)
	{
	 	if (isEmpty(strTime) ){
            strTime = CommonMethod.getDate("yyyyMMdd HH:mm:ss");}
	 	Time_StrToByte( strTime, byteTime);
	}

    if(isEmpty(strSignAlgid))
        strSignAlgid = "SHA1withRSA";
    errCode = Crypt_AlgNameToAlgId( strSignAlgid, signAlgid);
    if(errCode ==0)
        errCode = Crypt_SignAlgIdToHashAlgId( signAlgid[0], hashAlgid);

    if(errCode !=0)
	{
        makeErrMsg( errCode);
	    errMsg = "文件签名--"+errMsg;
	    return errCode;
	}

    lenHash[0] = byteHash.length;
    errCode = Crypt_HashFile( hProv, strFileName, hashAlgid[0], byteHash, lenHash);
    if(errCode == 0)
    {
        lenResult[0] = MAX_BUFF_LENGTH;
		// Tells Crypt_SignData that byteHash is a digest rather than content.
		dwFlags = (dwFlags | SIGN_HASHED_DATA);

        errCode =Crypt_SignData( hProv, byteHash, lenHash[0], signAlgid[0], byteTime , dwFlags, byteSign, lenResult);
    }

    if(errCode == 0 )
    {
        if( (flags&SIGN_FORMAT_B64) !=0){
			if((flags&0x00010000)==0){				
				strResult = Base64.encode( byteSign, lenResult[0]);
			}else{					
				strResult = Base64.encodeLfCr( byteSign, lenResult[0]);
			}
		}
        else
            strResult = ByteToHexString( byteSign, lenResult[0]);
    }

    makeErrMsg( errCode);
    errMsg = "文件签名--"+errMsg;
    return errCode;
}

public int signFile( String strFileName)
{
    return signFile( strFileName, "SHA1withRSA", null, 0);
}

/**
 * Verifies a raw signature with Crypt_VerifySign. The key type comes from the top byte of flags,
 * and a flags value of 0 becomes 0x20000000, so the key type is 0x20. A null or empty key,
 * signature or source returns ERR_FUNCTION_PARAM.
 */
public int verify( String strSignedData, String strSrcData, int lenSrcData, String strKeyInfo, int flags, String strSignAlgId)
{
    int lenSign = 0;
    int srcLen;
    byte[] byteSign = new byte[ MAX_BUFF_LENGTH];
    byte[] byteKeyInfo = new byte[ MAX_CERT_LENGTH];
    byte[] byteData;

    int[] signAlgid = new int[1];
    int lenKeyInfo = 0;

    int nType = 0;
    
    if(isEmpty(strKeyInfo) || isEmpty(strSignedData) || isEmpty(strSrcData)){
    	errCode=ERR_FUNCTION_PARAM;
    	makeErrMsg( errCode);
        errMsg = "验证签名--"+errMsg;
        return errCode;
    }
    
    // The signature is read as Base64 when classified as type 64, otherwise as hex into the
    // 4096-byte buffer.
    nType = Crypt_GetStringType( strSignedData);
    if(nType == 64)
    {
    	byteSign= Base64.decode(strSignedData);
    	lenSign = byteSign.length;
    }
    else
    {
        lenSign = HexStringToByteArray( strSignedData, byteSign, MAX_BUFF_LENGTH);
    }

    // lenSrcData is not defaulted here: with 0, the hex test only matches an empty string, so
    // non-empty source data is read as text.
    int lenBuf = lenSrcData*2;
    byteData = new byte[lenBuf];
    if(lenSrcData*2 == strSrcData.length())
        srcLen = HexStringToByteArray( strSrcData, byteData, lenSrcData);
    else
    {
        byteData = CommonMethod.strToByte(strSrcData);
        srcLen =byteData.length;
    }

    if(flags==0)
        flags = 0x20000000;

    int keySpec;
    // Integer division by 0x1000000 extracts the top byte. Example: 0x52000000 gives 0x52.
    nType = flags / 0x1000000;
	// Key types 0x50 to 0x52 take the key information as raw string bytes, and 0x50 is sent as
	// 0x52. Other types decode it from Base64 or hex.
	if(nType==0x50 || nType==0x51 || nType==0x52) 
	{
		if(nType==0x50) nType = 0x52;
		byteKeyInfo=CommonMethod.strToByte(strKeyInfo);
		lenKeyInfo=byteKeyInfo.length;
		keySpec = nType;
	}
	else
	{
		nType = Crypt_GetStringType( strKeyInfo);
		if(nType == 64)
		{
            byteKeyInfo= Base64.decode(strKeyInfo);
			lenKeyInfo = byteKeyInfo.length;
		}
		else
		{
			lenKeyInfo = HexStringToByteArray( strKeyInfo, byteKeyInfo, MAX_CERT_LENGTH);
		}
		keySpec = flags / 0x1000000;
	}

    if(isEmpty(strSignAlgId))
		strSignAlgId = "SHA1withRSA";
	errCode = Crypt_AlgNameToAlgId( strSignAlgId, signAlgid);
    if(errCode !=0)
	{
        makeErrMsg( errCode);
        errMsg = "验证签名--"+errMsg;
        return errCode;
	}

    errCode = Crypt_VerifySign( hProv, byteData, srcLen, signAlgid[0], keySpec, byteSign, lenSign, byteKeyInfo, lenKeyInfo);
    makeErrMsg( errCode);
    errMsg = "验证签名--"+errMsg;
    return errCode;
}

public int verify( String strSignedData, String strSrcData, int lenSrcData, String strKeyInfo)
{
    return verify(strSignedData, strSrcData, lenSrcData, strKeyInfo,0, "SHA1withRSA");
}

/**
 * Verifies a signed-data blob with Crypt_VerifySignedData. A null or empty signed data or source
 * data returns ERR_DATA_LENGTH with a fixed message. The certificate is optional; when it is
 * absent, the native call gets length 0.
 */
public int verifySign( String strSignedData, String strSrcData, int lenSrcData, String strCert)
{
    int lenSign, lenCert=0;
    int srcLen;
    byte[] byteSign = new byte[MAX_BUFF_LENGTH];
    byte[] byteCert = new byte[MAX_CERT_LENGTH];
    byte[] byteData;
    
    if(isEmpty(strSignedData))
    {
        errMsg = "验证签名－签名数据为空字符串(0x9)";
        errCode=ERR_DATA_LENGTH;
    	return errCode;
    }

    if(isEmpty(strSrcData))
    {
        errMsg = "验证签名－被签名数据为空字符串(0x9)";
        errCode=ERR_DATA_LENGTH;
    	return errCode;
    }

    // A zero source length is replaced by the string length, so with lenSrcData 0 the source is
    // always read as text.
    if(lenSrcData==0)
        lenSrcData = strSrcData.length();
    int lenBuf = lenSrcData*2;
    byteData = new byte[ lenBuf];
    
    int nType;
    nType = Crypt_GetStringType( strSignedData);
    if(nType == 64)
    {
    	byteSign= Base64.decode(strSignedData);
    	lenSign = byteSign.length;
    }
    else
    {
        lenSign = HexStringToByteArray( strSignedData, byteSign, MAX_BUFF_LENGTH);
    }

    if(isEmpty(strSrcData) || lenSrcData == 0)
    {
		lenBuf=0;
        srcLen = 0;
    }
    else
    {
    	if (lenSrcData*2==strSrcData.length())
            srcLen = HexStringToByteArray( strSrcData, byteData, lenSrcData);
    	else
    	{
    	   byteData = CommonMethod.strToByte(strSrcData);
    	   srcLen = byteData.length;
    	}
    }
    
    // The certificate is read as Base64 or hex into the 2048-byte buffer, as with the signature.
    if(isEmpty(strCert))
    {
    	lenCert = 0;
    }
    else
    {
        nType = Crypt_GetStringType( strCert);
        if(nType == 64)
        {
        	byteCert= Base64.decode(strCert);
        	lenCert = byteCert.length;
        }
        else
        {
            lenCert = HexStringToByteArray( strCert, byteCert, MAX_CERT_LENGTH);
        }        
    }

	// Passes 0 as flags, so the source data is given as content, unlike verifySignFile, which
	// passes a digest.
	errCode = Crypt_VerifySignedData( hProv, byteSign, lenSign, 0,  byteData, srcLen, byteCert, lenCert);
	makeErrMsg( errCode);
    errMsg = "验证签名--"+errMsg;
    return errCode;
}

public int verifySign( String strSignedData, String strSrcData, int lenSrcData)
{
    return verifySign(strSignedData, strSrcData, lenSrcData, null);
}

public int verifySign( String strSignedData, String strSrcData)
{
	return verifySign(strSignedData, strSrcData, 0, null);
}

public int verifySign( String strSignedData)
{
    return verifySign(strSignedData, null, 0, null);
}

/**
 * Verifies a file against signed data. The hash algorithm is read from the signature by
 * Crypt_GetHashAlgId, the file is hashed on the device, and the digest is verified with
 * SIGN_HASHED_DATA.
 */
public int verifySignFile( String strSignedData, String strFileName, String strCert)
{
    int lenSign, lenCert;
    byte[] byteSign = new byte[MAX_BUFF_LENGTH];
    byte[] byteCert = new byte[MAX_CERT_LENGTH];

    byte[] byteHash = new byte[64];
    int[] lenHash = new int[1];
    int[] hashAlgid = new int[1];

    if(isEmpty(strSignedData))
    {
        errMsg = "验证文件签名－签名数据为空字符串(0x9)";
        errCode = ERR_DATA_LENGTH;
        return errCode;
    }

	if(isEmpty(strFileName))
	{
		errMsg = "验证文件签名－被签名文件为空字符串(0x9)";
        errCode = ERR_DATA_LENGTH;
		return errCode;
    }

    int nType;
    nType = Crypt_GetStringType( strSignedData);
    if(nType == 64)
    {
    	byteSign= Base64.decode(strSignedData);
    	lenSign = byteSign.length;
    }
    else
    {
        lenSign = HexStringToByteArray( strSignedData, byteSign, MAX_BUFF_LENGTH);
    }

    if(isEmpty(strCert))
    {
    	lenCert = 0;
    }
    else
    {
        nType = Crypt_GetStringType( strCert);
        if(nType == 64)
        {
        	byteCert= Base64.decode(strCert);
        	lenCert = byteCert.length;
        }
        else
        {
            lenCert = HexStringToByteArray( strCert, byteCert, MAX_CERT_LENGTH);
        }
    }

    // Hashing depends on the algorithm found inside the signature, so a failure here skips both
    // the hash and the verification.
    errCode = Crypt_GetHashAlgId( byteSign, lenSign, hashAlgid);
    if(errCode == 0)
    {
        lenHash[0] = byteHash.length;
        errCode =Crypt_HashFile(hProv, strFileName, hashAlgid[0], byteHash, lenHash);
    }

    if(errCode == 0)
        errCode = Crypt_VerifySignedData( hProv, byteSign, lenSign, SIGN_HASHED_DATA,  byteHash, lenHash[0], byteCert, lenCert);

    makeErrMsg( errCode);
    errMsg = "验证文件签名--"+errMsg;
    return errCode;
}

/**
 * Searches the signature bytes for the first OID pattern and returns 0x220 if found. Only if that
 * search finds nothing does it look for the second pattern, returning 0x210. A null array or no
 * match gives 0.
 */
private int getHashAlgId(byte[] byteSign)
{

	int retVal = 0;
	int i = 0;

	if(byteSign == null)
		return retVal;

	//1.3.14.3.2.26的特征串:2B 0E 03 02 1A
	for(i=0; i< byteSign.length; i++)
	{
	    if(byteSign[i]==0x2b && byteSign[i+1]==0x0e && byteSign[i+2]==0x03 && byteSign[i+3]==0x02 && byteSign[i+4]==0x1a)
	    {
			retVal = 0x220;
		    break;
	    }
	}

	//1.2.840.113549.2.5的特征串:2A 86 48 86 F7 0D 02 05
	if(retVal == 0)
	{
		for(i=0; i< byteSign.length; i++)
		{
	        if(byteSign[i]==0x2a && byteSign[i+1]==(byte)0x86 && byteSign[i+2]==0x48 && byteSign[i+3]==(byte)0x86 &&
		        byteSign[i+4]==(byte)0xf7 && byteSign[i+5]==0x0d && byteSign[i+6]==0x02 && byteSign[i+7]==0x05)
		    {
			     retVal = 0x210;
		         break;
		    }
		}

	}

	return retVal;
}

/**
 * Builds a digital envelope for a recipient. Unlike the signing methods, the data is always taken
 * as raw string bytes, and lenData only sizes the buffers.
 */
public int envelopData( String strRecipientInfo, String strData, int lenData, String strEncAlgid, String strSignAlgid, int flags)
{
    int lenEnvedData;
    byte[] byteData;
    byte[] byteTime = new byte[8];
    byte [] byteReceiverInfo = new byte [MAX_CERT_LENGTH];
    byte [] byteEnvedData;
    int srcLen;
    int lenReceiverInfo;

    int[] signAlgid = new int[1];
    int[] encAlgid = new int[1];

    int dwFlags = 0;

    if( isEmpty( strData))
    {
        errCode =ERR_DATA_LENGTH;
        makeErrMsg( errCode);
        errMsg = "数字信封--"+errMsg;
        return errCode;
    }

    if(lenData==0)
        lenData = strData.length();
        
    // Buffer sizes come from lenData: 100 characters give lenBuf 201 and an output buffer of 2201
    // bytes.
    int lenBuf = lenData*2+1;
    byteData = new byte[lenBuf];
    lenEnvedData = lenBuf+2000;
    byteEnvedData = new byte[lenEnvedData];

	// Unlike signData, there is no time parameter, so an included signing time is always the
	// current system time.
	if( (flags & SIGN_INCLUDE_ATTR) != 0)
	{
	    String strTime = CommonMethod.getDate("yyyyMMdd HH:mm:ss");  // take the system time.
        Time_StrToByte( strTime, byteTime);
	}

    // A recipient top byte of 0x50 sends the recipient information as raw string bytes; other
    // values decode it from Base64 or hex.
    if(( flags & 0xff000000 )== 0x50000000)
        lenReceiverInfo = StringToByteArray( strRecipientInfo, byteReceiverInfo, MAX_CERT_LENGTH);
    else
    {
        int nType = Crypt_GetStringType( strRecipientInfo);
        if (nType == 64)
        {
            byteReceiverInfo = Base64.decode(strRecipientInfo);
        	lenReceiverInfo = byteReceiverInfo.length;
        }
        else
        {
            lenReceiverInfo = HexStringToByteArray( strRecipientInfo, byteReceiverInfo, MAX_CERT_LENGTH);
        }
    }

    byteData=CommonMethod.strToByte(strData);
    srcLen=byteData.length;

    // A null or empty encryption algorithm name defaults to SSF33.
    if(isEmpty(strEncAlgid))
        strEncAlgid = "SSF33";
    errCode = Crypt_AlgNameToAlgId( strEncAlgid, encAlgid);

    if(errCode ==0)
    {
        // With no signing algorithm, the signing id is 0 and SIGN_EXCLUDE_SIGN is added, so the
        // envelope is built without a signature.
        if(isEmpty(strSignAlgid))
        {
			signAlgid[0] = 0;
			dwFlags = flags | SIGN_EXCLUDE_SIGN;
        }
		else
            errCode = Crypt_AlgNameToAlgId( strSignAlgid, signAlgid);
    }

    if(errCode !=0)
    {
        makeErrMsg( errCode);
        errMsg = "数字信封--"+errMsg;
        return errCode;
    }

    lenResult[0] = lenEnvedData;
    // The full flags, including the top byte and format bits, reach the native call together with
    // SIGN_INCLUDE_DATA, unlike signData, which masks to the low byte.
    dwFlags = dwFlags | flags | SIGN_INCLUDE_DATA ;
    errCode = Crypt_EnvelopData( hProv, byteData, srcLen, encAlgid[0],byteReceiverInfo, lenReceiverInfo, signAlgid[0], byteTime, dwFlags,byteEnvedData, lenResult);
    if(errCode ==0 )
    {
        if( (flags&SIGN_FORMAT_B64) !=0){
			if((flags&0x00010000)==0){				
				strResult = Base64.encode( byteEnvedData, lenResult[0]);
			}else{					
				strResult = Base64.encodeLfCr( byteEnvedData, lenResult[0]);
			}
		}
        else
            strResult = ByteToHexString( byteEnvedData, lenResult[0]);
    }

    makeErrMsg( errCode);
    errMsg = "数字信封--"+errMsg;
    return errCode;
}

public int envelopData( String strRecipientInfo, String strData, int lenData, String strEncAlgid, String strSignAlgid)
{
    return envelopData( strRecipientInfo, strData, lenData, strEncAlgid, strSignAlgid, 0);
}

public int envelopData( String strRecipientInfo, String strData, int lenData, String strEncAlgid)
{
    return envelopData( strRecipientInfo, strData, lenData, strEncAlgid, null, 0);
}

public int envelopData( String strRecipientInfo, String strData)
{
    return envelopData( strRecipientInfo, strData, 0, "SSF33", null, 0);
}


/**
 * Opens an envelope and puts the recovered data in strResult as text decoded with the platform
 * default charset. The envelope may be Base64 or hex; the optional signer certificate is read only
 * as hex.
 */
public int unenvelopData( String strEnvelopedData, String strSignerCert)
{
    byte[] byteSignerCert = new byte[MAX_CERT_LENGTH];
    byte[] byteEncAlgId = new byte[10];

    int lenEnvelopedData;
    byte [] byteEnvedData;
    byte []byteReceData;

    if(isEmpty(strEnvelopedData))
    {
        errCode =9;
        errMsg = "解数字信封－数字信封数据为空字符串(0x9)";
        return errCode;
    }

    lenEnvelopedData = strEnvelopedData.length();
    byteEnvedData =  new byte[lenEnvelopedData];

    int nType = Crypt_GetStringType(strEnvelopedData);
    if(nType == 64)
    {
        lenEnvelopedData = strEnvelopedData.length();
        byteEnvedData= Base64.decode(strEnvelopedData);
        lenEnvelopedData = byteEnvedData.length;
    }
    else
    {
        // Hex input gives at most half its character count in bytes. The actual count comes from
        // HexStringToByteArray.
        lenEnvelopedData = strEnvelopedData.length()/2;
        lenEnvelopedData = HexStringToByteArray( strEnvelopedData, byteEnvedData, lenEnvelopedData);
    }
    
    int lenSignerCert;
    if (strSignerCert != null && strSignerCert != "")
        lenSignerCert = HexStringToByteArray( strSignerCert, byteSignerCert, MAX_CERT_LENGTH);
    else
        lenSignerCert = 0;

    // The output buffer is sized to the envelope length, on the basis that the recovered data fits
    // within the envelope.
    lenResult[0] = lenEnvelopedData;
    byteReceData =  new byte[lenEnvelopedData];

    // byteEncAlgId is a 10-byte output buffer that Crypt_VerifyEnvelopedData fills; this method
    // does not read it afterwards.
    errCode = Crypt_VerifyEnvelopedData( hProv, byteEnvedData, lenEnvelopedData,
    		byteEncAlgId, 0, byteSignerCert, lenSignerCert, byteReceData, lenResult);
    if(errCode == 0)
        strResult = toString2(byteReceData, 0, lenResult[0]);
    makeErrMsg( errCode);
    errMsg = "解数字信封--"+errMsg;
    return errCode;
}

public int unenvelopData( String strEnvelopedData)
{
	return unenvelopData( strEnvelopedData, null);
}


/**
 * First server step of the handshake. It takes the client hello as hex, puts the server hello in
 * strResult as hex, and returns the 16-byte server random as hex; that random must be passed to
 * serverAuth. On failure the return value is an empty string, and errCode is set.
 */
public String serverHello( String strClientHello)
    {
	isc.log.IscLog.iscLog.debug(userInfo+"--"+"serverHello()"+"--begin!");
	
    byte[] buffer = new byte[ MAX_BUFF_LENGTH];
    byte[] byteServerRandom = new byte[16];
    
    int[] lenServerRandom = new int[1];
    
    String serverHello="";
    int len = HexStringToByteArray( strClientHello, buffer, MAX_BUFF_LENGTH);
    lenResult[0] = MAX_BUFF_LENGTH;
    lenServerRandom[0] = 16;

    // The same buffer carries the client hello in and the server hello out. After the call, only
    // the lenResult[0] output bytes are meaningful.
    errCode = Crypt_ServerHello( hProv, buffer, len, buffer, lenResult, byteServerRandom, lenServerRandom);
    if(errCode == 0)
    {
        
        strResult = ByteToHexString( buffer, lenResult[0]);
        serverHello = ByteToHexString( byteServerRandom, lenServerRandom[0]);
    }

    makeErrMsg( errCode);
    errMsg = "生成ServerHello--"+errMsg;

    isc.log.IscLog.iscLog.debug(userInfo+"--"+"serverHello()"+"--end!");
    return serverHello;
}

/**
 * Second server step. It checks the client authentication message against the server random
 * returned by serverHello and puts the native result in strResult as hex. The session key is
 * written into a local 32-byte buffer and is not returned.
 */
public int serverAuth( String strClientAuth, String strServerRandom)
		{
	isc.log.IscLog.iscLog.debug(userInfo+"--"+"serverAuth()"+"--begin!");
	
    byte[] buffer = new byte[MAX_BUFF_LENGTH];
    byte[] byteSK = new byte[32];
    int[] lenSK = new int[1];
    byte[] byteServerRandom = new byte[16];

    int lenSerialNumber = 0;
    int lenServerRandom;
    int len = HexStringToByteArray( strClientAuth, buffer, MAX_BUFF_LENGTH);

    if (strServerRandom == null || strServerRandom == "")
    {
        int i = 0;
    }
    // At most 16 bytes of random are decoded, matching what serverHello produced.
    lenServerRandom = HexStringToByteArray( strServerRandom, byteServerRandom, 16);


    lenResult[0] = MAX_BUFF_LENGTH;
    lenSK[0] = 32;

    errCode = Crypt_ServerAuth( hProv, buffer, len, byteServerRandom, lenServerRandom, buffer, lenResult, byteSK, lenSK);
    if(errCode == 0)
    { 
        strResult = ByteToHexString( buffer, lenResult[0]);
    }
    makeErrMsg( errCode);
    errMsg = "验证客户身份--"+errMsg;
    
    isc.log.IscLog.iscLog.debug(userInfo+"--"+"serverAuth()"+"--end!");
    
    return errCode;
    
}

/**
 * Returns null for a null or empty certificate; otherwise it returns certificate info type 1 from
 * getCertInfo.
 */
public String getSerialnumber(String strCert){
	
    if(isEmpty(strCert) ){
    	return null;
    }

    String serialNumber=getCertInfo(strCert,1);
    return serialNumber;
}
//CertInfoNo是获取X509证书信息类型标志：1=序号，2=颁发者，3=使用者，4=版本，5=有效期从，6=有效期到，7=签名算法，8=公钥长度

public  String getCertInfo(String strCert,int certInfoNo){
	// The certificate must be hex, so its byte count is half the string length. The buffer is at
	// least 2048 bytes, the info output has 200 bytes, the text is decoded with the default
	// charset, and a native failure returns null.
	int certLen=strCert.length()/2;
	int[] certInfoLen=new int[1];
	String strCertInfo=null;
	certInfoLen[0]=200;
	byte[] bCert=new byte[Math.max(MAX_CERT_LENGTH, certLen)];
	byte[] bCertInfo=new byte[200];
	HexStringToByteArray( strCert, bCert, certLen);
	int retInt=GetCertInfo(certLen, bCert,certInfoNo,certInfoLen,bCertInfo);
	if(retInt==0){
		strCertInfo=new String(bCertInfo,0,certInfoLen[0]);
	}
	return strCertInfo;
}

/**
 * Copies bLen bytes from startPos into a new array so the native hex conversion sees only that
 * slice.
 */
private String ByteToHexString2(byte[] byteData,int startPos,int bLen){
	 byte[] byteData1 = new byte[bLen];
     System.arraycopy(byteData, startPos, byteData1, 0, bLen);
     return ByteToHexString(byteData1,bLen);
}

/**
 * Decodes the slice with the platform default charset; unenvelopData uses it for recovered data.
 */
private String toString2(byte[] byteData,int startPos,int bLen){
    
    return new String(byteData,startPos,bLen);
}

/**
 * Returns a new array holding bLen bytes from startPos. System.arraycopy throws if the range
 * exceeds the source.
 */
private byte[] byteCopyToByte(byte[] byteData,int startPos,int bLen){
	 byte[] byteData1 = new byte[bLen];
     System.arraycopy(byteData, startPos, byteData1, 0, bLen);
     return byteData1;
}
public static void main(String[] args)
{
	// Constructing an instance triggers the static block, so this demo needs the native library on
	// the library path even though it only sets and prints userInfo.
	IscJcrypt  test=new IscJcrypt();
	test.setUserInfo("testtest");
	System.out.println("dsfdsfkdslkdslkf="+test.userInfo);
    
}

}
