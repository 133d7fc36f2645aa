/*
 * Parses a DER-encoded X.509 certificate with Bouncy Castle and returns one of its fields as a
 * string, chosen by an integer info number. Callers pass the certificate as a hex string or as raw
 * bytes. Hex is turned into bytes, the bytes are parsed into a certificate structure, and the
 * structure goes to the lookup that switches on the info number. The static certItem table is
 * shared by all instances. A number with an OID in that table is read from that extension, and any
 * other number is read from the basic fields or from the subject and issuer names.
 */
package isc.authclt;

import isc.base64.Base64;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The <code>X509CertJDK16</code> class
 * 功能描述: 解析证书并按编号获取证书信息
 *
 */
public class X509CertJDK16
{
    /**
     * Size of certItem, so info numbers must lie from 0 to 231; any other number makes the table
     * lookup in getCertInfo throw.
     */
    private static int INDEX = 232;
    /**
     * Maps an info number to the OID of the extension it is read from, and a null entry sends the
     * number to the basic-field switch. Pairs that share an OID (45/79, 75/87, 77/78) also share a
     * decoding branch, so they return the same value.
     */
    private static String[] certItem = new String[INDEX];
	ByteArrayInputStream bIn;
    static
    {
		/* 按信息编号登记对应扩展项的 OID，未登记的编号从证书基本字段中读取 */
		/*密钥用法*/
		certItem[44] = "2.5.29.15";
		certItem[45] = "2.5.29.31";
		certItem[52] = "1.3.6.1.4.1.5315.100.5.1";
		certItem[54] = "1.3.6.1.4.1.5315.100.5.3";
		certItem[57] = "1.3.6.1.4.1.5315.100.2.4";
		certItem[58] = "1.3.6.1.4.1.5315.100.5.4";
		certItem[69] = "1.3.6.1.4.1.5315.100.5.8";
		certItem[70] = "1.3.6.1.4.1.5315.100.5.9";
		certItem[71] = "1.3.6.1.4.1.5315.100.5.11";
		certItem[72] = "1.3.6.1.4.1.5315.100.5.12";
		certItem[74] = "1.3.6.1.4.1.5315.100.2.1";
		/**
		 * 颁发机构密钥标识符
		 */
		certItem[75] = "2.5.29.35";
		/**
		 * 使用者密钥标识符
		 */
		certItem[76] = "2.5.29.14";
		/**
		 * 访问机构信息
		 */
		certItem[77] = "1.3.6.1.5.5.7.1.1";
		certItem[78] = "1.3.6.1.5.5.7.1.1";
		/**
		 * CRL
		 */
		certItem[79] = "2.5.29.31";
		certItem[81] = "1.2.86.11.7.1";
		certItem[83] = "1.2.86.11.7.3";
		certItem[84] = "1.2.86.11.7.4";
		/**
		 * 颁发机构密钥标识符
		 */
		certItem[87] = "2.5.29.35";
		certItem[90] = "2.16.840.1.113731.29";
		certItem[91] = "1.2.156.10197.1.501";
		certItem[92] = "1.2.156.10197.1.301";
		/**
		 *使用者标识符
		 */
		certItem[112] = "2.5.29.17";
		certItem[230] = "1.2.156.10260.4.4.4";
		certItem[231] = "1.2.156.10260.4.1.1";
    }

    /**
     * @param certStr
     * @return X509CertificateStructure
     * @throws IOException
     */
    public X509CertificateStructure covertCert(byte[] certStr) throws IOException
    {
        // Reads one ASN.1 object from the bytes and wraps it as a certificate. Any failure ends in
        // null instead of an exception, such as a null array or a top-level object that is not a
        // sequence.
        X509CertificateStructure cert = null;
        
        try
        {
        	InputStream inStream = new ByteArrayInputStream(certStr);
            ASN1InputStream aIn = new ASN1InputStream(inStream);
            ASN1Sequence seq = (ASN1Sequence) aIn.readObject();

            cert = new X509CertificateStructure(seq);
        }
        catch (Exception ex)
        {
            return null;
        }

        return cert;
    }

    /**
     * @param bytes
     * @return String
     */
    private String byteToHex(byte[] bytes)
    {
    	// Emits two lowercase hex digits per byte but skips a zero byte at index 0, so {0x00,
    	// 0x0A, 0xFF} gives "0aff". A zero byte at any later index still gives "00", and a null
    	// array gives null.
    	StringBuffer sb = new StringBuffer();
        if (bytes == null)
        {
            return null;
        }

        for (int i = 0; i < bytes.length; i++)
        {
            // Only a zero byte in the first position is dropped.
            if ((bytes[i] != 0x00) || (i != 0))
            {
                // Integer.toHexString drops leading zeros, so a byte below 0x10 is padded by hand
                // to keep two digits.
                if ((bytes[i] & 0xF0) == 0)
                {
                    sb.append("0" + Integer.toHexString(bytes[i] & 0xFF));
                }
                else
                {
                    sb.append(Integer.toHexString(bytes[i] & 0xFF));
                }
            }
        }

        return sb.toString();
    }
    private byte[] hexToByte(String data)
    {
        // Turns each pair of hex digits, in either case, into one byte, so "0aff" becomes {0x0A,
        // (byte)0xFF}; the string is expected to have an even length. A pair that is not hex
        // prints a stack trace and a message and returns null.
        int len = data.length();
        byte[] retByte = new byte[len / 2];
        String tmpStr = "";
        try
        {
            for (int i = 0; i < len; i=i+2)
            {
                tmpStr = data.substring(i,i+2);
                retByte[i / 2] = (byte) Integer.parseInt(tmpStr, 16);
            }
        }
        catch (NumberFormatException ne) {
            ne.printStackTrace();
            System.out.println("hexToByte:\u8f6c\u6362\u7684\u5b57\u7b26\u4e32\u4e2d\u542b\u6709\u975e16\u8fdb\u5236\u7684\u5b57\u7b26\uff01");
            return null;
        }
        return retByte;
    }
    /**
     * @功能：获取证书项，证书以十六进制字符串传入
     * @param strCert
     * @param certInfoNo
     * @return
     */
    public String getCertInfo(String strCert, int certInfoNo)
    {
        // Null or empty input returns null without parsing. A null from hexToByte flows into the
        // byte-array overload, where covertCert and its catch turn it into a null result.
        String strCertInfo = null;
        X509CertJDK16 xc = new X509CertJDK16();
        if (strCert == null || strCert.length() == 0)
        {
            return strCertInfo;
        }
        byte[] bCert = this.hexToByte(strCert);
        strCertInfo=xc.getCertInfo(bCert,certInfoNo);
        return strCertInfo;
        
    }
    /**
     * 功能：获取证书信息
     * @param certBytes
     * @param infoNo
     * @return
     */
    public String getCertInfo(byte[] certBytes, int infoNo)
    {
		String info = null;
		
		try
		{
			// For bad bytes covertCert gives null, and the structure overload then throws while
			// reading the names. This catch turns that, or any out-of-range info number, into
			// null.
			info = getCertInfo(covertCert(certBytes), infoNo);
			if (info != null)
			{
					return info;
			}else{
				return null;
				}
		} catch (Exception ex)
		{
			return null;
		}
		
    }
    /**
     * 获取扩展项信息
     * @param oid
     * @param exts
     * @return
     */
    public byte[] getExtensionBytes(String oid, X509Extensions exts)
    {
        // Returns the contents of the extension's OCTET STRING, which is the DER encoding of the
        // inner value with its own tag and length bytes. Returns null when the certificate has no
        // extensions or lacks this OID.
        if (exts != null)
        {
            X509Extension ext = exts.getExtension(new DERObjectIdentifier(oid));
            if (ext != null)
            {
                return ext.getValue().getOctets();
            }
        }
        return null;
    }
	/**
	 * @param cert
	 * @param infoNo
	 * @return String
	 */
	public String getCertInfo(X509CertificateStructure cert, int infoNo)
	{
		// The subject entries are copied into an ordinary HashMap so that literal keys such as "O"
		// can be looked up. For a repeated attribute, the copy keeps whichever entry came last in
		// iteration, while case 25 walks the identity map to collect every OU.
		IdentityHashMap<String, String> subjectDN = getSubjectDN(cert);
		Map.Entry<String, String> temp;
		String key, value;
		HashMap<String, String> subjectMap = new HashMap<String, String>();
		for (Iterator<Entry<String, String>> it = subjectDN.entrySet().iterator(); it.hasNext();)
		{
			temp = it.next();
			key = temp.getKey();
			value = temp.getValue();
			subjectMap.put(key, value);
		}
		HashMap issuerDN = getIssuerDN(cert);
		// exts is null when the certificate has no extensions, and each extension branch then
		// gives null, either directly or through the caught NullPointerException.
		X509Extensions exts = cert.getTBSCertificate().getExtensions();
		String info = null,keyValue,tmpStr;
		try
		{
			if (certItem[infoNo] == null)
			{
				switch (infoNo)
				{
					/**
					 * 版本
					 */
					case 0:/*证书版本*/
						info = "V" + Integer.toString(cert.getVersion());
						break;
					/**
					 * 序列号
					 */	
					case 1:		
						// Hex serial without sign padding, left-padded to an even length, so 0xABC
						// becomes "0abc".
						info = cert.getSerialNumber().getValue().toString(16);
						if (info.length() % 2 != 0){
							info = "0" + info;
						}
						break;
					/**
					 * 签名标识
					 */
					case 2:
					case 3: 
						// Numbers 2 and 3 both return the dotted OID of the signature algorithm.
						info = cert.getSignatureAlgorithm().getAlgorithm().toString();
						break;
					/*发布者辨别名*/
					/**
					 * CN
					 */
					case 9:
						// Issuer lookups use the attribute labels produced when the name is
						// printed, and a label not present there gives null.
						info = (String) issuerDN.get("CN");
						break;
					/**
					 * 单位名称
					 */
					case 10:
						info = (String) issuerDN.get("O");
						break;
					/**
					 * 国家地区
					 */
					case 11:
						info = (String) issuerDN.get("C");
						break;
					/**
					 * 电子邮件
					 */
					case 12:
						info = (String) issuerDN.get("E");
						break;
					/**
					 * 生效日期
					 */
					case 21:
						// The Time string begins with yyyyMMddHHmmss; those 14 characters are
						// rebuilt as "yyyyMMdd HH:mm:ss".
						info = cert.getStartDate().getTime().substring(0, 14);
						tmpStr = info.substring(0,8).concat(" ").concat(info.substring(8,10)).concat(":").concat(info.substring(10,12)).concat(":").concat(info.substring(12,14));
						info = tmpStr;
						break;
					/**
					 * 失效日期
					 */
					case 22:
						info = cert.getEndDate().getTime().substring(0, 14);
						tmpStr = info.substring(0,8).concat(" ").concat(info.substring(8,10)).concat(":").concat(info.substring(10,12)).concat(":").concat(info.substring(12,14));
						info = tmpStr;
						break;
					/*主体*/
					/**
					 * 单位名称
					 */
					case 24:
						info = subjectMap.get("O");
						break;
					/*单位部门*/
					case 25:
						// Joins every OU value with commas in identity-map iteration order.
						info = "";
						for (Iterator<Entry<String, String>> it = subjectDN.entrySet().iterator(); it.hasNext();)
						{
							temp = it.next();
							key = temp.getKey();
							if (key.equals("OU")){
								keyValue = temp.getValue();
								info = info + keyValue + ",";
							}
						}
						// Drops the trailing comma. With no OU, this substring throws
						// StringIndexOutOfBoundsException, which only the byte-array overload's
						// catch turns into null.
						info = info.substring(0,info.length()-1);
						break;
					/**
					 * 省份
					 */
					case 26:
						info = subjectMap.get("ST");
						break;
					/**
					 * 主体CN值
					 */
					case 27:
						info = subjectMap.get("CN");
						break;
					/**
					 * 工作地
					 */
					case 28:
						info = subjectMap.get("L");
						break;
					/**
					 * 头衔
					 */
					case 29:
						info = subjectMap.get("T");
						break;
					/**
					 * 电子邮件
					 */
					case 33:
						info = subjectMap.get("E");
						// Falls back to the EMAILADDRESS label when no E attribute is present.
						if (info == null){
							info = subjectMap.get("EMAILADDRESS");
						}
						break;
					case 34:
						// These attributes are looked up by dotted-OID labels rather than short
						// names.
						info = subjectMap.get("OID.2.5.4.16");
						break;
						/*联系电话*/
					case 37:
						info = subjectMap.get("OID.2.5.4.20");
						if (info == null){
							info = subjectMap.get("TelephoneNumber");
						}
						break;
					case 38:
						info = subjectMap.get("OID.2.5.4.21");
						break;
					/*主体公钥信息*/
					case 39:
					case 40:
						// Numbers 39 and 40 both return the subjectPublicKey bit-string bytes as
						// hex, and byteToHex drops a leading zero byte.
						info = byteToHex(cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
						break;
					default:
						info = null;
						break;
				}
			}else{
				Object[] objects = null;
				int counter = 0;
				switch (infoNo)
				{
					case 44:
					case 75:/*密钥标识符*/
					case 76:
					case 87:
					case 90:
					case 91:
					case 92:
						// Returned as hex of the encoded value with its tag and length included. A
						// missing extension gives null because byteToHex passes null through.
						info = byteToHex(getExtensionBytes(certItem[infoNo], exts));
						break;
					case 77:/*AIA方法*/
					case 78:
						info = new String(getExtensionBytes(certItem[infoNo], exts));
						int j = info.indexOf("http://");
						if (j == -1){
							break;
						}else{
							info = info.substring(j);
						}
						break;
					case 69:
					case 70:
					case 72:
						byte[] tmpb = getExtensionBytes(certItem[infoNo], exts);
						// Skips the first two bytes, which in DER are a tag and a one-byte length,
						// and decodes the rest as text.
						info = new String(tmpb,2,tmpb.length-2);
						break;
					case 45:
					case 79:
						info = new String(getExtensionBytes(certItem[infoNo], exts));
						int i  = info.indexOf("ldap://");
						if (i != -1){
							info = info.substring(i);
						}else{
							i = info.indexOf("http://");
							if (i != -1){
							info = info.substring(i);
							}
						}
						break;
					case 231:
						byte[] tmpBytes = getExtensionBytes(certItem[infoNo], exts);
						// Byte 3 is taken as the text length and byte 4 as its start, so a fourth
						// byte of 0x08 decodes the eight bytes from index 4.
						int len = tmpBytes[3];
						info = new String(tmpBytes,4,len);
						break;
					default:
						// trim strips leading and trailing characters up to U+0020, which removes
						// encoding bytes in that range around the text.
						info = new String(getExtensionBytes(certItem[infoNo], exts));
						info = info.trim();
						break;
				}
			}
		}catch(NullPointerException npe){
			info = null;
		}
		
		return info;
	}
    /**
     * @param cert
     * @return IdentityHashMap
     */
    private IdentityHashMap<String, String> getSubjectDN( X509CertificateStructure cert )
    {
		IdentityHashMap<String, String> map = new IdentityHashMap<String, String>();
		String str = cert.getSubject().toString();
		// Splits the printed name at commas not preceded by a backslash, then each part at its
		// first "=". For example, "CN=a\,b,OU=x" gives CN→"a,b" and OU→"x"; a part without "="
		// makes pair[1] throw.
		String[] parts = str.split("(?<!\\\\),"); // 从未转义的","处将str进行拆分
		for( int i = 0; i < parts.length; i++ )
		{
			String[] pair = parts[i].split("=", 2); // 从第一个"="处将parts[i]进行拆分
			// Each split yields a new key String, so in this identity map a repeated attribute
			// such as OU adds another entry instead of replacing one. Keys are trimmed and values
			// lose their escaping backslashes.
			map.put(pair[0].trim(), pair[1].replaceAll("\\\\(.)", "$1") ); // 将拆分结果放入Map中
		}
		return map;
	}
    /**
     * @param cert
     * @return HashMap
     */
    private HashMap getIssuerDN( X509CertificateStructure cert )
    {
		// Same parsing as getSubjectDN but into a HashMap, so a repeated attribute keeps only its
		// last value in name order.
		HashMap map = new HashMap();
		String str = cert.getIssuer().toString();
		String[] parts = str.split("(?<!\\\\),"); // 从未转义的","处将str进行拆分
		for( int i = 0; i < parts.length; i++ )
		{
			String[] pair = parts[i].split("=", 2); // 从第一个"="处将parts[i]进行拆分
			map.put( pair[0].trim(), pair[1].replaceAll("\\\\(.)", "$1") ); // 将拆分结果放入Map中
		}
		return map;
	}
	
	public static void main(String[] args) {
		// Reads a certificate file and prints it as hex. It then prints the serial taken from
		// fixed offsets, every info number below 113, and finally parses the validity strings.
		X509CertJDK16 x509  = new X509CertJDK16();
		int fLength = 0;
		//定义一个长度为0的数组
		byte[] buf = {};
		/*读取指定路径的证书*/
		try {
			FileInputStream fis = new FileInputStream("E:\\workspace\\X509JDK16\\kms_env30240.cer");
			// The whole file is read in one call, sized by available().
			fLength = fis.available();
			buf = new byte[fLength];
			fis.read(buf, 0, fLength);/*读取证书*/
			for (int i = 0; i < buf.length; i++) {
				System.out.print(Integer.toHexString(buf[i] & 0xff));
			}
		} catch (Exception e) {
			System.out.println("\u8bfb\u8bc1\u4e66\u6587\u4ef6\u51fa\u9519!");
			return;
		}
		/*读取证书序列号*/
		byte lenSerialNumber = buf[14];
		// Takes buf[14] as the serial's length and the serial bytes from offset 15.
		byte[] bSerialNumber = new byte[lenSerialNumber];
		System.arraycopy(buf, 15, bSerialNumber, 0, lenSerialNumber);
		String serialNumber = x509.byteToHex(bSerialNumber);
		System.out.println("serialNumber="+serialNumber);
		/*读取证书其他字段信息*/
		for (int i = 0; i < 113; i++) {
			// Goes through the hex overload, so the bytes round-trip through byteToHex and
			// hexToByte. This is lossless because a DER certificate begins with 0x30, not a zero
			// byte.
			String str = x509.getCertInfo(x509.byteToHex(buf), i);
			if (str != null) {
				if (i == 39){
					// For number 39, the whole certificate file is printed in Base64 instead of
					// the key hex.
					System.out.println("i="+i+" :"+Base64.encode(buf, buf.length));
				}else{
					System.out.println("i="+i+" :"+str);
				}
			}
		}
		/*读取有效期*/
		String userendtime= x509.getCertInfo(buf, 22);
		String userstarttime= x509.getCertInfo(buf, 21);
		// Parses the strings from numbers 21 and 22 back into dates, and a parse failure only
		// prints a message.
		DateFormat df=new SimpleDateFormat("yyyyMMdd hh:mm:ss");
		Date b = null;
		Date endDate=null;
		Date startDate=null;
		try {
			endDate=df.parse(userendtime);
			startDate=df.parse(userstarttime);
		} catch (ParseException e) {
			e.printStackTrace();
			System.out.println("\u8bc1\u4e66\u6709\u6548\u671f\u9519\u8bef\uff01");
		}
	}	
}
