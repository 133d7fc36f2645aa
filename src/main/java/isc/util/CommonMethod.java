/*
 * Static string helpers: re-decoding text between ISO8859_1, the JVM's file.encoding and GBK;
 * splitting on a separator into counted segments; plain substring replacement; formatting the
 * current time; and converting between bytes and uppercase hex text. The three charset methods
 * return "" for null or empty input and return the input unchanged when a charset is unsupported.
 * getValueFromString builds on getArray, which sizes its result with getCount. main is a console
 * check of the charset conversions.
 */
package isc.util;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CommonMethod {

	/**
	 * Lookup table for byteToHexChar, indexed by a nibble value from 0 to 15.
	 */
	private static final char[] DIGITS_UPPER = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * unicodeToChinese : 将按ISO8859_1取得的字节以系统默认编码(file.encoding)重新解码
	 * 
	 * @param s
	 *            String : 需要转码的字符串
	 * @return String : 返回转码后的字符串
	 */
	public static String unicodeToChinese(String s) {
		try {
			if (s == null || s.equals(""))
				return "";
			String newstring = null;
			// Each char of s is taken as one ISO8859_1 byte, and those bytes are decoded in
			// file.encoding.
			newstring = new String(s.getBytes("ISO8859_1"), System
					.getProperty("file.encoding"));

			return newstring;
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * chineseToUnicode : 将按系统默认编码(file.encoding)取得的字节以ISO8859_1解码
	 * 
	 * @param s
	 *            String : 需要转码的字符串
	 * @return String : 返回转码后的字符串
	 */
	public static String chineseToUnicode(String s) {
		try {
			if (s == null || s.equals(""))
				return "";
			String newstring = null;
			// Encodes in file.encoding; each resulting byte becomes one char with a code from 0 to
			// 255.
			newstring = new String(s.getBytes(System
					.getProperty("file.encoding")), "ISO8859_1");

			return newstring;
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * aixToGBK : aix转GBK
	 * 
	 * @param s
	 *            String : 需要转码的字符串
	 * @return String : 返回转码后的字符串
	 */
	public static String aixToGBK(String s) {
		try {
			if (s == null || s.equals(""))
				return "";
			String newstring = null;
			newstring = new String(s.getBytes(System
					.getProperty("file.encoding")), "GBK");

			return newstring;
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * nativeToUnicode : native to unicode（丢弃最后一个字节）
	 * 
	 * @param s
	 *            String : native String
	 * @return res -> Unicode String
	 */
	public static String nativeToUnicode(String s) {

		String res = s;
		if (res == null)
			return res;

		if (res.length() == 0)
			return res;

		byte[] buffer = strToByte(res);

		// strToByte cannot return null here, since null and empty input returned above. The bytes
		// are decoded with the platform default charset, the same charset strToByte encoded with.
		return new String(buffer, 0, buffer.length - 1);

	}

	/**
	 * getCount : 获取按sign分割str后的段数（sign出现次数加一）
	 * 
	 * @param str
	 *            String : 要处理的字符串
	 * @param sign
	 *            String : 标识字符串
	 * @return int : 返回分割后的段数
	 */
	public static int getCount(String str, String sign) {
		if (str == null) {
			return 0;
		}
		int count = 0;
		int index = 0;
		int signLen = sign.length();
		// Each match moves the search past the separator, so matches never overlap. For example,
		// "a,b,,c" with "," finds commas at 1, 3 and 4 and returns 4, and "aaa" with "aa" returns
		// 2.
		while (index > -1) {
			index = str.indexOf(sign, index);
			if (index > -1)
				index += signLen;
			count++;
		}
		return count;
	}

	/**
	 * getArray : 获得字符串中一个标识符的字符串数组
	 * 
	 * @param str
	 *            String : 要处理的字符串
	 * @param sign
	 *            String : 标识字符串
	 * @return String[] : 返回按标识符处理后的字符串数组
	 */
	public static String[] getArray(String str, String sign) {
		int count = getCount(str, sign);
		int j = 0;
		int signLen = sign.length();
		String[] arr = new String[count];
		// Each pass cuts off the text before the next separator; the leftover fills the last slot.
		// "a,b,,c" gives a, b, "" and c, and "a," keeps a trailing "". A null str gives a
		// zero-length array.
		for (int i = 0; i < count; i++) {
			if (str.indexOf(sign) != -1) {
				j = str.indexOf(sign);
				arr[i] = str.substring(0, j);
				str = str.substring(j + signLen);
			} else {
				arr[i] = str;
			}
		}
		return arr;
	}

	/**
	 * getValueFromString : 获得字符串的第取一个节点<br>
	 * 指定字符串中分隔符所隔开的第index个值（从1开始）
	 * 
	 * @param str
	 *            String : 要处理的字符串
	 * @param sign
	 *            String : 分隔符
	 * @param index
	 *            Integer : 节点
	 * @return String : 返回处理后的字符串
	 */
	public static String getValueFromString(String str, String sign, int index) {
		String[] tmpStr = getArray(str, sign);
		// index is 1-based; 0, or a value past the segment count, throws
		// ArrayIndexOutOfBoundsException.
		return tmpStr[index - 1];
	}

	/**
	 * stringReplace : 字符串替换<br>
	 * 将指定字符串中的子字符串toReplaceString替换为replaceString
	 * 
	 * @param sourceString
	 *            String : 将要被替换的字符串str
	 * @param toReplaceString
	 *            String : 原字符串
	 * @param replaceString
	 *            String : 要替换成的字符串
	 * @return String : 返回处理后的字符串
	 */
	public static String stringReplace(String sourceString,
			String toReplaceString, String replaceString) {
		String returnString = sourceString;
		int stringLength = 0;
		int max = 0;

		String S3, S4;

		if (toReplaceString != null)
			stringLength = toReplaceString.length();

		if (returnString != null) {
			// A source shorter than toReplaceString is returned unchanged.
			if (returnString.length() >= stringLength) {
				S4 = "";
				// At each position, a window as long as toReplaceString is compared with it. On a
				// match the replacement is appended and i skips the match; otherwise only the
				// window's first char is copied. Windows clipped at the end cannot match, so "aba"
				// with "ab" and "x" gives "xa".
				for (int i = 0; i < sourceString.length(); i++) {
					if ((i + toReplaceString.length()) > sourceString.length()) {
						max = sourceString.length();
					} else {
						max = i + stringLength;
					}

					S3 = sourceString.substring(i, max);

					if (!S3.equals(toReplaceString)) {
						S4 = S4 + S3.substring(0, 1);
					} else {
						S4 = S4 + replaceString;
						i = i + stringLength - 1;
					}

				}
				returnString = S4;
			}
		}
		return returnString;
	}// end stringReplace

	/**
	 * getDate : 将默认时区设为CTT后，按指定格式返回当前时间
	 * 
	 * @return String
	 */
	public static String getDate(String pattern) {
		TimeZone newTimeZone = TimeZone.getTimeZone("CTT");
		// Changes the default zone for the whole JVM, so later date handling without an explicit
		// zone also uses CTT.
		TimeZone.setDefault(newTimeZone);
		Date myDate = new Date();
		SimpleDateFormat df = new SimpleDateFormat(pattern);

		return df.format(myDate);
	}// end getDate

	/**
	 * Encodes with the platform default charset and returns a copy. Null and empty input both give
	 * null, not an empty array.
	 */
	public static byte[] strToByte(String s) {
		if (s == null)
			return null;

		if (s.length() == 0)
			return null;

		byte[] tmpBuf = null;

		tmpBuf = s.getBytes();
		byte[] xx = new byte[tmpBuf.length];
		System.arraycopy(tmpBuf, 0, xx, 0, tmpBuf.length);

		return xx;

	}

	public static String byteToHexStr(byte[] bIn, int bLen) {

		StringBuffer strBuf = new StringBuffer();
		for (int i = 0; i < bLen; i++) {
			// The mask turns a negative byte into 0-255, and single digits get a leading zero.
			// Byte -1 becomes "ff" and byte 10 becomes "0a", uppercased at the end to "FF" and
			// "0A". Only the first bLen bytes are read.
			String tmp = Integer.toHexString(bIn[i] & 0xff);
			if (tmp.length() == 1) {
				tmp = "0" + tmp;
			}
			strBuf.append(tmp);
		}
		return new String(strBuf).toUpperCase();
	}

	public static char[] byteToHexChar(byte[] bIn, int bLen) {
		char[] out = new char[bLen << 1];

		for (int i = 0, j = 0; i < bLen; i++) {
			// Byte -1 (0xFF) gives index 15 for both nibbles, producing "FF".
			out[j++] = DIGITS_UPPER[(0xF0 & bIn[i]) >> 4];
			out[j++] = DIGITS_UPPER[0x0F & bIn[i]];
		}
		return out;

	}

	public static byte[] hexStrToByte(String sIn) {

		int sInLen = sIn.length();
		if (sInLen < 2)
			return null;

		byte[] retByte = new byte[sInLen / 2];

		// An odd length leaves the last char unread, so "0A1" yields one byte, 10. Here i+2 never
		// passes the length, so subStr always returns two chars. "FF" casts to byte -1, and a
		// non-hex pair makes parseInt throw NumberFormatException.
		for (int i = 0; i < sInLen - 1; i += 2) {
			retByte[i / 2] = (byte) Integer.parseInt(subStr(sIn, i, 2), 16);
		}
		return retByte;

	}

	private static String subStr(String str, int begin, int num) {
		if (str.length() < begin + num) {
			return "";
		} else {
			return str.substring(begin, begin + num);
		}
	}

	/**
	 * Compares strToByte with getBytes byte by byte, then prints the ISO8859_1 form of the sample
	 * and two decodings of that form.
	 */
	public static void main(String[] args) {
		String tmpStr = "<?xml version=\"1.0\" encoding=\"GBK\"?><tiripPackage version=\"1.0\" xmlns=\"http://www.chinatax.gov.cn/tirip/dataspec\">"
				+ "<identity><serviceId>SKKKA3</serviceId><channelId>0J00</channelId><globalBusinessId>88880707021033532663</globalBusinessId></identity>"
				+ "<contentControl><zip><isZip>false</isZip></zip><encrypt><isEncrypt>false</isEncrypt></encrypt><code><isCode>false</isCode></code></contentControl>"
				+ "<routerSession><paramList><name>traceStep</name><value>3</value></paramList><paramList><name>BPIS_RouterID</name><value/></paramList>"
				+ "<paramList><name>serviceId</name><value>MQYBAA</value></paramList><paramList><name>bwckh</name><value>88880707021033532663</value></paramList>"
				+ "<paramList><name>bwbsh</name><value>88880707021033532663</value></paramList><paramList><name>olderServiceId</name><value>SKKKA3</value></paramList>"
				+ "<paramList><name>DIS_CACHE_KEY</name><value>_MQYBAA_0J00_F_0</value></paramList><paramList><name>jddm</name><value>201110000016</value></paramList>"
				+ "</routerSession><businessContent><subPackage><id>1</id><content>"
				+ "<![CDATA[<?xml version=\"1.0\" encoding=\"GBK\"?><taxML xsi:type=\"jhSkyZjhxRequest\" version=\"1.0\" cnName=\"正划交易\" name=\"jhSkyZjhxRequest\" xmlns=\"http://www.chinatax.gov.cn/dataspec/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><zjhxItem xmlns=\"http://www.chinatax.gov.cn/dataspec/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><kkXx><sptxx><xtsphm>210007002927086964</xtsphm><nsrsbh>000000000000000000</nsrsbh><nsrmc>示范贸易商行?nsrmc><zsjgDm>12101060000</zsjgDm><zsjgQc>沈阳市铁西区国家税务局翟青税务所</zsjgQc><jkrMc>示范贸易商行?jkrMc><yhzhxx><yhzlDm>0021</yhzlDm><yhDm>21011430</yhDm><yhmc>沈阳市于洪区农村信用合作联社翟家信用社</yhmc><yhzh>00000000000</yhzh></yhzhxx><skgkDm>0601040000</skgkDm><yszl>1</yszl><zlqbz>0</zlqbz><skgkMc>工行沈阳市铁西支行</skgkMc><kpje>139.23</kpje><djzclxDm>410</djzclxDm><bz1>代开发票预收税款</bz1><bz2/></sptxx><kprq>20070702</kprq><szmx><xh>0</xh><yskmDm>101010119</yskmDm><spjkqx>20070810</spjkqx><sssq><rqQ>20070701</rqQ><rqZ>20070731</rqZ></sssq><szje>139.23</szje><zsxmDm>01</zsxmDm><zsxmMc>增值税</zsxmMc><smxx><xh>0</xh><zspmDm>4004</zspmDm><zspmMc>商业(4%)</zspmMc><sjse>139.23</sjse><kssl>0.00</kssl><sl>0.040000</sl><yjhkcje>0.00</yjhkcje></smxx><param><name>ysfpblDm</name><value>75100015</value></param><param><name>fzbz</name><value>07500000100000000000001500000000000</value></param><param><name>ysjcdm</name><value>0</value></param></szmx></kkXx><jylsh>18493084</jylsh></zjhxItem><bywys><zsjgDm>12101060000</zsjgDm><wtrq>20070702</wtrq><blsh>18493085</blsh></bywys></taxML>]]>"
				+ "</content></subPackage></businessContent><returnState><returnCode>000</returnCode><returnMessage>成功</returnMessage></returnState></tiripPackage>";

		String tmpStr1 = "";
		CommonMethod dt = new CommonMethod();
		byte[] tmpss = strToByte(tmpStr);
		byte[] tmp = tmpStr.getBytes();
		System.out.println(tmpss.length + "====" + tmp.length);
		for (int i = 0; i < tmpss.length - 1; i++) {
			System.out.println(i + "=" + tmpss[i] + "=" + tmp[i]);
		}
		tmpStr1 = dt.chineseToUnicode(tmpStr);
		System.out.println("tranStr= " + tmpStr1);

		System.out.println("1=" + unicodeToChinese(tmpStr1));
		System.out.println("2=" + nativeToUnicode(tmpStr1));
	}

}
