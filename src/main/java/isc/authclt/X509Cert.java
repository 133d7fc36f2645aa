/*
 * Extracts one item of an X.509 certificate as a string, chosen by an info number from 0 to 112.
 * The byte-array and file overloads parse the certificate with the JDK CertificateFactory and pass
 * it to the X509Certificate overload. That overload checks certItem. Numbers that have an OID read
 * that extension's raw value. The rest read basic fields or attributes from subject and issuer
 * maps, built by splitting the DN strings. Most missing data ends in a caught NullPointerException
 * and a null result.
 */
package isc.authclt;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

/**
 * 证书信息解析类
 */
public class X509Cert {
	/**
	 * This is the array size, so valid info numbers are 0 through 112. A larger or negative number
	 * throws ArrayIndexOutOfBoundsException, which getCertInfo does not catch because it catches
	 * only NullPointerException.
	 */
	private static int INDEX = 113;

	private static String[] certItem = new String[INDEX];

	// 证书信息编号对应的扩展项OID，未设置的编号由证书基本字段取值
	static {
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
		certItem[75] = "2.5.29.35";
		certItem[76] = "2.5.29.14";
		// Items 77 and 78 share one OID, as do 45/79 and 75/87, so each pair returns the same
		// value.
		certItem[77] = "1.3.6.1.5.5.7.1.1";
		certItem[78] = "1.3.6.1.5.5.7.1.1";
		certItem[79] = "2.5.29.31";
		certItem[81] = "1.2.86.11.7.1";
		certItem[83] = "1.2.86.11.7.3";
		certItem[84] = "1.2.86.11.7.4";
		certItem[87] = "2.5.29.35";
		certItem[90] = "2.16.840.1.113731.29";
		certItem[112] = "2.5.29.17";
	}

	/** 字节转换成16进制字符 */
	public String byteToHex(byte[] b) {
		StringBuffer strBuf = new StringBuffer();
		if (b == null)
			return null;
		for (int i = 0; i < b.length; i++) {
			// Writes two lowercase hex digits per byte but drops the byte at index 0 when it is
			// zero, which is the sign byte BigInteger adds. Example: {0x00,0x0A,0xFF} gives
			// "0aff". Only index 0 is skipped, so {0x01,0x00} gives "0100".
			if (b[i] != 0 || i != 0) {
				if ((b[i] & 0xf0) == 0) {
					strBuf.append("0" + Integer.toHexString(b[i] & 0xff));
				} else {
					strBuf.append(Integer.toHexString(b[i] & 0xff));
				}
			}
		}
		return strBuf.toString();
	}

	/** 获取证书信息byte[] */
	public String getCertInfo(byte[] cert, int certInfoNo) throws Exception {
		String str = null;
		try {
			InputStream in = new ByteArrayInputStream(cert);
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			
			X509Certificate c = (X509Certificate)cf.
					generateCertificate(in);
			str = getCertInfo(c, certInfoNo);
			
		} catch (CertificateException e) {
			// Only the message survives this wrap; the original exception type and cause are
			// dropped.
			throw new Exception(e.getMessage());
		}

		return str;
	}
	
	/** 获得证书信息 String */
	public String getCertInfo(String certFileName, int certInfoNo) {
		String str = null;
		X509Certificate c = null;
		try (FileInputStream fr = new FileInputStream(certFileName)) {
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			
			c = (X509Certificate)cf.generateCertificate(fr);
			
			str = getCertInfo(c, certInfoNo);
			
		} catch (CertificateException e) {
			// File and parse errors are printed, and the method returns null, the same result as
			// an item with no value.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return str;
	}
	
	/** 获取证书信息 */
	@SuppressWarnings("deprecation")
	public String getCertInfo(X509Certificate c, int certInfoNo) {

		String str = null;
		
		// Both DN maps are built on every call, whichever item is asked for. This happens outside
		// the try, so a DN parsing failure propagates.
		HashMap subjectMap = this.getSubjectDN(c);
		HashMap issuerMap = this.getIssuerDN(c);
		
		try{
			// A null slot also covers unsupported numbers such as 4, which reach the default
			// branch and return null.
			if (certItem[certInfoNo] == null) {
				switch (certInfoNo) {
				case 0: {
					// getVersion returns 1 to 3, so a v3 certificate gives "V3".
					str = "V" + Integer.toString(c.getVersion());
					break;
				}
				case 1: {
					str =byteToHex(c.getSerialNumber().toByteArray());
					break;
				}
				case 2:
                case 3: {
					str = c.getSigAlgName();
					break;
				}
                case 9: {
                    str = (String) issuerMap.get("CN");
                    break;
                }
                case 21: {
                    // Formats as date, space, then 24-hour time, in the JVM default time zone.
                    str = new SimpleDateFormat("yyyyMMdd HH:mm:ss")
                            .format(c.getNotBefore());
                    break;
                }
                case 22: {
                    str = new SimpleDateFormat("yyyyMMdd HH:mm:ss")
                            .format(c.getNotAfter());
                    break;
                }
                case 25: {
                    str = (String)subjectMap.get("OU");
                    break;
                }
                case 27: {
                    str = (String)subjectMap.get("CN");
                    break;
                }
                case 29: {
                    str = (String)subjectMap.get("T");
                    break;
                }
                case 33: {
                    str = (String)subjectMap.get("EMAILADDRESS");
                    break;
                }
                case 34: {
					str = (String) subjectMap.get("OID.2.5.4.16");
					break;
				}
                case 37: {
                    str = (String) subjectMap.get("OID.2.5.4.20");
                    // Falls back to a TelephoneNumber key. If that is absent too, toString throws
                    // NullPointerException and the result is null.
                    if(str == null){
                        str = subjectMap.get("TelephoneNumber").toString();
                    }
					break;
                }
                case 38: {
					str = (String) subjectMap.get("OID.2.5.4.21");
					break;
				}
                case 39:
                case 40: {
					// Gives the hex of the encoded public key without its first 44 hex characters.
					// An encoding shorter than that makes substring throw
					// StringIndexOutOfBoundsException, which is not caught.
					str = byteToHex(c.getPublicKey().getEncoded()).substring(
							44);
					break;
				}
				default: {
					str = null;
					break;
				}
                }
			} else {
                switch (certInfoNo) {
                case 44:
                case 75:
                case 76:
                case 87:{	//扩展项值转换为16进制字符
					// getExtensionValue returns the DER OCTET STRING wrapper, so the hex includes
					// its tag and length bytes.
					str = byteToHex(c.getExtensionValue(certItem[certInfoNo]));
					break;
				}
                case 45:
                case 79:{	//CRL 分发点
					str = new String(c.getExtensionValue(certItem[certInfoNo]));
					int index = str.indexOf("ldap://");
					if (index !=-1){
						str = str.substring(index);
						break;
					}else{
						index = str.indexOf("http://");
						if (index !=-1){
							str = str.substring(index);
						}
					}
					break;
				}
                case 77:
				case 78:{	//OCSP 服务地址
					str = new String(c.getExtensionValue(certItem[certInfoNo]));
					int index = str.indexOf("http://");
					if (index !=-1){
						str = str.substring(index);
					}					
					break;
				}
				case 112:{
					Object[] objTmp = null;
					try {
						// With no SAN extension, getSubjectAlternativeNames returns null, so
						// toArray throws and the item is null. After a parsing error, objTmp stays
						// null, with the same result.
						objTmp = c.getSubjectAlternativeNames().toArray();
					} catch (CertificateParsingException e) {
						e.printStackTrace();
					}
					for(int i = 0;i < objTmp.length;i ++){
						List list = (List)objTmp[i];
						// Each entry is [type, value], and type 0 (otherName) comes back as DER
						// bytes. The byte at index 19 is taken as a length, and that many bytes
						// from index 20 become the string. A later matching entry overwrites an
						// earlier one.
						if (list.get(0).toString().equals("0")){
							Object oTmp = list.get(1);
							
							if(oTmp.getClass().getName().equals("[B")){
								byte[] bTmp = (byte[])oTmp;
								str = new String(bTmp,20,bTmp[19]);
							}
						}
					}
					break;
				}	
				default: {
					str = new String(c.getExtensionValue(certItem[certInfoNo]));
					// trim strips characters up to U+0020, which removes leading wrapper bytes in
					// that range along with spaces.
					str=str.trim();
					break;
				}
                }
			}
		} catch (NullPointerException ne){
			str = null;
		}

		return str;
	}
	/**获得Subject DN的信息*/
	private HashMap getSubjectDN(X509Certificate cert){
		HashMap hm = new HashMap();
		
		// The toString form decides the keys, such as "OID.2.5.4.20" for attributes without a
		// short name. An element without "=" leaves str with one entry, so str[1] throws
		// ArrayIndexOutOfBoundsException.
		String tmpStr = cert.getSubjectDN().toString();
		// Splits at commas that are neither quoted nor escaped, and at the first equals sign. Keys
		// are trimmed, values lose their quotes and escapes. A repeated attribute keeps only its
		// last value.
		String[] strArr = tmpStr.split("(?<!\\\\),(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
		for (int i=0;i<strArr.length;i++){
			String[] str = strArr[i].split("=", 2);
			hm.put(str[0].trim(), str[1].replaceAll("^\"(.*)\"$", "$1").replaceAll("\\\\(.)", "$1"));
		}
		
		return hm;
	}
	/**获得Issuer DN的信息*/
	private HashMap getIssuerDN(X509Certificate cert){
		HashMap hm = new HashMap();
		
		String tmpStr = cert.getIssuerDN().toString();
		// Same splitting and unquoting as the subject parser, applied to the issuer DN.
		String[] strArr = tmpStr.split("(?<!\\\\),(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
		for (int i=0;i<strArr.length;i++){
			String[] str = strArr[i].split("=", 2);
			hm.put(str[0].trim(), str[1].replaceAll("^\"(.*)\"$", "$1").replaceAll("\\\\(.)", "$1"));
		}
		
		return hm;
	}
	
	/**
	 * Prints item 25, the subject OU, from a certificate file. A read or parse failure prints a
	 * stack trace and then ":::null".
	 */
	public static void main(String[] args) {
		X509Cert xc = new X509Cert();
		
		String str = xc.getCertInfo("F:\\内网通接收文件\\demo-PC\\1.cer",
				25);
		System.out.println(":::" + str);
	}
}
