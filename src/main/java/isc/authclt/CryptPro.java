/*
 * Builds, sends and receives framed request packets for a remote crypto service over a socket
 * stream. A request is a list of Template entries that Crypt_PutTemplateToBuffer serializes and
 * Crypt_Encode_Packet prefixes with a command header from encode_head. sendDataMac then wraps it
 * in a PackHeader whose checksum comes from makeMac. recvDataMac reads and checks the reply the
 * same way, and decode_head and GetErrorFromBuffer unpack its command header and error code.
 * OpenDevice and login chain these steps, and every step reports an int status where 0 means
 * success.
 */
package isc.authclt;

import isc.log.IscLog;
import isc.pool.SocketPool;
import isc.vo.abstracts.SocketDataAbstract;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Keeps no connection of its own: each send or receive uses the streams of the SocketDataAbstract
 * passed in.
 */
public class CryptPro implements CryptProHead, CryptErrHead{
	
	private SocketPool sp = null;
	/**
	 * debug prints only while this is nonzero, so the default of 1 enables it.
	 */
	private int logLevel = 1;
	private void debug(Object o) {
		if (logLevel == 0){
			return;
		}
		System.out.println(
				DateFormat.getDateTimeInstance().format(new Date()) + ":" + o);
	}

	public CryptPro(String serverHost, int port,
			Properties p) {
		super();
		if(serverHost == null || serverHost.length()== 0) {
			
		}			
	}

	public CryptPro() {
	}


	
	public CryptPro(Socket socket) throws IOException {
	}
	
	public void makeOutInPutStream(Socket socket) throws IOException {
	}


	/**
	 * Output is the header followed by the body. For example, a 10-byte template body gets a
	 * 4-byte header, because 10 is below 0xFE0000, giving a 14-byte array. Callers must pass a
	 * positive count, since the body length is read from buf.
	 */
	public  byte[] Crypt_Encode_Packet(int ulCommand,Template[] pTemplate, int ulTemplate_count){
		byte[] buf = null;
		int len = 0;
		if (ulTemplate_count > 0) {
			buf = Crypt_PutTemplateToBuffer(pTemplate, ulTemplate_count);
		}
		len = buf.length;
		byte[] headBuf = encode_head(ulCommand, 0, len);
		len += headBuf.length;
		byte[] dataBuf = new byte[len];
		System.arraycopy(headBuf, 0, dataBuf, 0, headBuf.length);
		System.arraycopy(buf, 0, dataBuf, headBuf.length, len - headBuf.length);
		return dataBuf;
	}

	/**
	 * Works in two passes: the first stores each entry's payload size in arr_k and sums the total,
	 * and the second writes the entries. The layout is one count byte, then per entry a type byte,
	 * a 2- or 4-byte length field and the payload. Unknown types end the first pass early.
	 */
	public byte[] Crypt_PutTemplateToBuffer(Template[] template,
			int template_count) {
		int x, pos, tmp, len = 0, tlen = 0;
		// With 20 slots, at most 20 templates fit.
		int[] arr_k = new int[20];
		// len starts at 1 to reserve the leading count byte.
		for (x = 0, len = 1; x < template_count; x++) {
			if ((template[x].type) == CKA_TYPE_INT4)// int
				arr_k[x] = 4;
			else if ((template[x].type) == CKA_TYPE_OUT_BUF) {// long
				// Flag byte plus 2 length bytes when valueLen fits in 16 bits, otherwise flag plus
				// 4 length bytes.
				arr_k[x] = template[x].valueLen >> 16 == 0 ? 3 : 5;
			} else if ((template[x].type) == CKA_TYPE_OUT_PTR) {// long + data
				arr_k[x] = template[x].valueLen >> 16 == 0 ? 3 : 5;
				if ((template[x].bValue) != null && template[x].valueLen > 0) {
					tlen = template[x].valueLen;
					arr_k[x] += tlen;
				}
			} else if ((template[x].type) == CKA_TYPE_IN_PTR) {// byte block
				if ((template[x].bValue) == null)
					tlen = 0;
				else
					tlen = (template[x].valueLen);
				arr_k[x] = tlen;
			}else
				break;
	
			// Type byte plus a 2-byte length for payloads under 0x7fff, otherwise a 4-byte length.
			// Example: a 10-byte IN_PTR block adds 3 + 10 = 13 bytes.
			if (arr_k[x] < 0x7fff)
				len += (3 + arr_k[x]);
			else
				len += (5 + arr_k[x]);
		}
		byte[] bBuffer = new byte[len];
		// The count is kept in a single byte.
		bBuffer[0] =(byte) template_count;
		
		for ( x = 0, pos = 1; x  < template_count; x++) {
			bBuffer[pos++] = (byte)(template[x].type);
			tlen =arr_k[x];
			if (tlen < 0x7fff) {// len < 32767
				bBuffer[pos++] = (byte)((tlen >> 8));
				bBuffer[pos++] = (byte)(tlen);
			} else {
				// The high bit of the first length byte marks the 4-byte form; the decoder strips
				// it with 0x7f.
				bBuffer[pos++] = (byte)(0x80 | (tlen >> 24));
				bBuffer[pos++] =(byte) (tlen >> 16);
				bBuffer[pos++] = (byte)(tlen >> 8);
				bBuffer[pos++] =(byte) (tlen);
			}
			switch (template[x].type) {
			case CKA_TYPE_INT4:// 将一个int类型数据写入缓冲
				// INT4 carries its value in valueLen, not bValue, written big-endian.
				tmp = template[x].valueLen;
				bBuffer[pos++] = (byte)(tmp >> 24);
				bBuffer[pos++] = (byte)(tmp >> 16);
				bBuffer[pos++] = (byte)(tmp >> 8);
				bBuffer[pos++] = (byte)(tmp);
				tlen = 4;
				break;
			case CKA_TYPE_IN_PTR:// 将一个数据块写入缓冲
				tlen = (template[x].valueLen) & 0xffffffff;
				// A null block writes no bytes, which matches the zero size reserved in the first
				// pass.
				if ((template[x].bValue) == null)
					tlen = 0;
				if (tlen > 0)
					System.arraycopy(template[x].bValue, 0, bBuffer, pos, tlen);
				pos += tlen;
				break;
			case CKA_TYPE_OUT_BUF:// long
				tmp = (template[x].valueLen);
				// The first byte is 1 when a buffer exists and 0 when bValue is null; the long
				// form also sets 0x80 on it.
				if (tmp >> 16 == 0) {
					bBuffer[pos++] = ((template[x].bValue) == null) ? 0
							: (byte) 1;
					bBuffer[pos++] = (byte)(tmp >> 8);
					bBuffer[pos++] = (byte)tmp;
					tlen = 3;
				} else {
					bBuffer[pos] = ((template[x].bValue) == null) ? 0
							: (byte) 1;
					bBuffer[pos++] |= 0x80;
					bBuffer[pos++] = (byte)(tmp >> 24);
					bBuffer[pos++] = (byte)(tmp >> 16);
					bBuffer[pos++] = (byte)(tmp >> 8);
					bBuffer[pos++] = (byte)tmp;
					tlen = 5;
				}
				break;
			case CKA_TYPE_OUT_PTR:// long + data
				tmp = template[x].valueLen;
				if (tmp >> 16 == 0) {
					bBuffer[pos++] =(template[x].bValue) == null ? 0
							: (byte) 1;
					bBuffer[pos++] = (byte)(tmp >> 8);
					bBuffer[pos++] =(byte)tmp;
					tlen = 3;
				} else {
					bBuffer[pos] = (template[x].bValue) == null ? 0
							: (byte) 1;
					bBuffer[pos++] |= 0x80;
					bBuffer[pos++] = (byte)(tmp >> 24);
					bBuffer[pos++] = (byte)(tmp >> 16);
					bBuffer[pos++] = (byte)(tmp >> 8);
					bBuffer[pos++] =(byte) tmp;
					tlen = 5;
				}
				// bValue must hold at least valueLen bytes, all of which follow the length.
				if ((template[x].bValue) != null) {
					if (tmp > 0) {
						System.arraycopy(template[x].bValue, 0, bBuffer, pos,
								tmp);
						pos += tmp;
						tlen += tmp;
					}
				}
				break;
			}
		}
		return bBuffer;
	}

	/**
	 * Returns cmd, a flag byte and the length. With flags 0, byte 1 carries bits 16-23 of the
	 * length, so content_len 0x012345 gives {cmd, 0x01, 0x23, 0x45}. Lengths of 0xFE0000 or more
	 * switch to an 8-byte header with 0xFE in byte 1 and the full 32-bit length in bytes 4-7.
	 */
	public byte[] encode_head(int cmd, int flags, int content_len) {
		byte[] buf = new byte[4];
		buf[0] = (byte)cmd;
		// When flags are set, only the low 16 bits of the length are sent.
		buf[1] = (byte)((flags == 0) ? 0 : 0xFF);
		buf[2] =(byte) (((content_len) >> 8) & 0xFF);
		buf[3] =(byte) (content_len & 0xFF);
		if (buf[1] == 0) {
			// Keeping byte 1 below 0xFE keeps it distinct from the 0xFE and 0xFF markers that
			// decode_head tests.
			if (content_len < 0xFE0000) {
				buf[1] =(byte) (((content_len) >> 16) & 0xff);
			} else {
				// 长度过大时使用8字节包头
				byte[] buf8 = new byte[8];
				buf8[0] = buf[0];
				buf8[1] = (byte) 0xfe;
				buf8[2] = buf[2];
				buf8[3] = buf[3];
				buf8[4] =(byte) (((content_len) >> 24) & 0xFF);
				buf8[5] =(byte) (((content_len) >> 16) & 0xFF);
				buf8[6] =(byte) (((content_len) >> 8) & 0xFF);
				buf8[7] =(byte) (content_len & 0xFF);
				buf = buf8;
			}
		}
		return buf;
	}

	/**
	 * Mirrors encode_head. 0xFF in byte 1 means an error reply with a 16-bit length, and 0xFE
	 * means an 8-byte header. Any other value is bits 16-23 of the length. buf must hold 8 bytes
	 * when byte 1 is 0xFE.
	 */
	public Packet decode_head(byte[] buf) {
		Packet pk_header = new Packet();
		pk_header.cmd = buf[0];
		if ((buf[1] & 0xff) == (0xff)) {
			// This stores -1, and callers only test flags against 0.
			pk_header.flags = buf[1];
			pk_header.len = (buf[2] << 8) & 0xffff | (buf[3]) & 0xff;
		} else if ((buf[1] & 0xff) != 0xfe) {
			pk_header.flags = 0;
			pk_header.len = ((buf[2] << 8) & 0xffff) + ((buf[3]) & 0xff)
					+ ((buf[1] << 16) & 0xffffff);
		} else {
			pk_header.flags = 0;
			pk_header.len = ((buf[4] << 24) & 0xff000000)
					| ((buf[5] << 16) & 0xff0000)
					| ((buf[6] << 8) & 0xff00)
					| (buf[7]) & 0xff;
		}
		return pk_header;
	}

	/**
	 * Sums the header and then nDataLen bytes of data as 4-byte ints, mixes the sum with two seeds
	 * and XORs it with the first seed. A non-null key shifts the seeds by its first two ints, so
	 * the key needs at least 8 bytes. Reads cover whole 4-byte words, so each buffer needs its
	 * length rounded up to a multiple of 4.
	 */
	public int makeMac(ByteBuffer pHeader, ByteBuffer pData, int nDataLen,
			ByteBuffer MacKey) {
		int dwSeekA = 0x28942357;
		int dwSeekB = 0x47704323;

		int scramKey0 = 0;
		int scramKey1 = 0;
		if (MacKey != null) {
			scramKey0 = MacKey.getInt(0);
			scramKey1 = MacKey.getInt(4);
			dwSeekA += scramKey0;
			dwSeekB += scramKey1;
		}
		int pkm = 0;
		for (int i = 0; i < pHeader.limit(); i += 4) {
			int key = pHeader.getInt(i);
			pkm += key;
		}
		for (int i = 0; i < nDataLen; i += 4) {
			int key = pData.getInt(i);
			pkm += key;
		}
		// int overflow wraps, so only the low 32 bits of the sum and the product count.
		pkm = pkm * dwSeekB + dwSeekA;
		pkm = pkm ^ dwSeekA;
		return pkm;
	}

	/**
	 * Same computation with data and key as arrays; each data word is read big-endian from a
	 * 4-byte wrap, and sendDataMac and recvDataMac use this overload.
	 */
	public int makeMac(ByteBuffer pHeader, byte[] pData, int nDataLen,
			byte[] macKey) {
		int dwSeekA = 0x28942357;
		int dwSeekB = 0x47704323;

		int scramKey0 = 0;
		int scramKey1 = 0;
		if (macKey != null) {
			ByteBuffer tmpBuf = ByteBuffer.wrap(macKey);
			scramKey0 = tmpBuf.getInt(0);
			scramKey1 = tmpBuf.getInt(4);
			dwSeekA += scramKey0;
			dwSeekB += scramKey1;
		}
		int pkm = 0;
		for (int i = 0; i < pHeader.limit(); i += 4) {
			int key = pHeader.getInt(i);
			pkm += key;
		}
		for (int i = 0; i < nDataLen; i += 4) {
			int key = ByteBuffer.wrap(pData, i, 4).getInt();
			pkm += key;
		}
		pkm = pkm * dwSeekB + dwSeekA;
		pkm = pkm ^ dwSeekA;
		return pkm;
	}

	/**
	 * Same computation with data in a ByteBuffer and the key as an array.
	 */
	public int makeMac(ByteBuffer pHeader, ByteBuffer pData, int nDataLen,
			byte[] macKey) {
		int dwSeekA = 0x28942357;
		int dwSeekB = 0x47704323;

		int scramKey0 = 0;
		int scramKey1 = 0;
		if (macKey != null) {
			ByteBuffer tmpBuf = ByteBuffer.wrap(macKey);
			scramKey0 = tmpBuf.getInt(0);
			scramKey1 = tmpBuf.getInt(4);
			dwSeekA += scramKey0;
			dwSeekB += scramKey1;
		}
		int pkm = 0;
		for (int i = 0; i < pHeader.limit(); i += 4) {
			int key = pHeader.getInt(i);
			pkm += key;
		}
		for (int i = 0; i < nDataLen; i += 4) {
			int key = pData.getInt(i);
			pkm += key;
		}
		pkm = pkm * dwSeekB + dwSeekA;
		pkm = pkm ^ dwSeekA;
		return pkm;
	}

	/**
	 * Checksums a single buffer of packLen bytes instead of a separate header and data.
	 */
	public int makeMac(ByteBuffer sendData, int packLen, ByteBuffer macKey) {
		int pkm = 0;

		int dwSeekA = 0x28942357;
		int dwSeekB = 0x47704323;

		int scramKey0 = 0;
		int scramKey1 = 0;
		if (macKey != null) {
			scramKey0 = macKey.getInt(0);
			scramKey1 = macKey.getInt(4);
			dwSeekA += scramKey0;
			dwSeekB += scramKey1;
		}
		for (int i = 0; i < packLen; i += 4) {
			int key = sendData.getInt(i);
			pkm += key;
		}
		pkm = pkm * dwSeekB + dwSeekA;
		pkm = pkm ^ dwSeekA;
		return pkm;
	}
	
	/**
	 * Gives the same sum as one loop over packLen bytes, but always reads the first 32 bytes, so
	 * sendData must hold at least 32 bytes.
	 */
	public int makeMac(ByteBuffer sendData, int packLen, byte[] macKey) {
		int pkm = 0;

		int dwSeekA = 0x28942357;
		int dwSeekB = 0x47704323;

		int scramKey0 = 0;
		int scramKey1 = 0;
		if (macKey != null) {
			ByteBuffer tmpBuf = ByteBuffer.wrap(macKey);
			scramKey0 = tmpBuf.getInt(0);
			scramKey1 = tmpBuf.getInt(4);
			dwSeekA += scramKey0;
			dwSeekB += scramKey1;
		}
		for (int i = 0; i < 32; i += 4) {
			int key = sendData.getInt(i);
			pkm += key;
		}
		for (int i=32; i < packLen; i += 4) {
			int key = sendData.getInt(i);
			pkm += key;
		}

		pkm = pkm * dwSeekB + dwSeekA;
		pkm = pkm ^ dwSeekA;
		return pkm;
	}


	/**
	 * Sends lpData in a PackHeader envelope whose packet length is header plus data rounded up to
	 * a multiple of 8, with a minimum of 48; for example a newLen of 50 gives (50 + 7) & ~7 = 56.
	 * Returns 0 on success, 85 for a bad length, 110 for a missing or closed socket or a
	 * SocketException, and 20 for any other IOException.
	 */
	public int sendDataMac(SocketDataAbstract socketData, byte[] lpData, int nDataLen, int nPackNo, byte[] macKey, int dwTimeout) throws Exception {
		int ret = 0;
		PackHeader pHeader = new PackHeader();
		int newLen = nDataLen + PackHeader.toSize();
		// 2147483583 is Integer.MAX_VALUE minus 64.
		if (nDataLen > 2147483583 || nDataLen <=0 ) {
			return 85;
		}
		int packLen = (newLen + 0X7) & 0XFFFFFFF8;
		// 数据包的长度
		if (packLen < 48) {
			packLen = 48;
		}
		byte[] buf = new byte[packLen]; 
		if (buf == null) {
			return 2;
		}
		int sendTime = 0;
		if (socketData != null && socketData.isConnected()) {
			sendTime = (int) (new Date().getTime()/1000);
			ByteBuffer pBuf = null;
			pHeader.setPackMark(PACKMARK);// 2Bytes ,"PK"
			pHeader.setPackVer((byte) 2);

			pHeader.setPackFlag((byte) 1);
			// Each length is split into 16-bit halves; version 2 carries the high halves, which
			// recvDataMac adds back.
			pHeader.setDataLen((short) (nDataLen & 0xFFFF));
			pHeader.setPackLen((short) (packLen & 0xFFFF));
			pHeader.setDataLenH((short) ((nDataLen >> 16) & 0xFFFF));
			pHeader.setPackLenH((short) ((packLen >> 16) & 0xFFFF));
			pHeader.setPackNum(nPackNo);// packetNo,// 4bytes
			pHeader.setSendTime(sendTime);// sendTime, //4bytes
			// The checksum is computed with this field at 0 and written in afterwards.
			pHeader.setPackMac(0);// 4bytes
			pBuf = pHeader.toByteBuffer();// 序列化包头
			// 端到端的验证码计算
			System.arraycopy(lpData, 0, buf, 0, nDataLen);
			int mac = makeMac(pBuf, buf, packLen - PackHeader.toSize(), macKey);
			// Offset 12 of the serialized header is where this code writes the checksum.
			pBuf.putInt(12, mac);
			// This overwrites the temporary copy, giving the final header-then-data layout.
			System.arraycopy(pBuf.array(), 0, buf, 0, PackHeader.toSize());
			System.arraycopy(lpData, 0, buf, PackHeader.toSize(), nDataLen);
			try {
				socketData.os.write(buf);
				socketData.os.flush();
			} catch (SocketException se) {
				ret = 110;
			} catch (IOException e) {
				ret = 20;
				e.printStackTrace();
			}
			 
		}else {
			// A Boolean for the log message, or null when socketData is null.
			Object connected = socketData == null ? null : socketData.isConnected();
			IscLog.iscLog
			.error("socketData为空或者socketData未连接socketData:"+socketData+"socketData.isConnected:"+connected);
			IscLog.iscLog
			.info("socketData为空或者socketData未连接socketData:"+socketData+"socketData.isConnected:"+connected);
			ret = 110;
		}
		
		return ret;
	}


	/**
	 * A null socket returns 110 without sending. Otherwise it takes the next packet number from
	 * SocketPool, and only a successful send is followed by reading the reply with the same
	 * macKey.
	 */
	public int sendRecvMac(SocketDataAbstract socketData,byte[] lpData, int nDataLen, byte[] macKey, RecvData resData, int dwTimeout) throws Exception {
		/*
		 * 参数１ lpData：需要发送的字节流 参数２ ｎDataLen：需要发送字节的长度 参数３ macKey：客户端密钥 参数４
		 * resData:通过recvDataMac方法获取到的字节流存放到对象RecvData中 参数５ dwTimeout:超时时间
		 */
		
		int err = 0;
		if (socketData == null) {
			IscLog.iscLog.error("socketData为空或者socketData未连接socketData:"+socketData);
			IscLog.iscLog.info("socketData为空或者socketData未连接socketData:"+socketData);
			err = 110;
			return 110;
		}
		int nPackNo = SocketPool.getPackNum();
		err = sendDataMac(socketData, lpData, nDataLen, nPackNo, macKey, dwTimeout );
		if (err == 0) {
			err = recvDataMac(socketData, resData,macKey);
		}
		return err;
	}
	

	/**
	 * Assignments to pBufLen change only the local copy, so callers see only the result. That is 0
	 * when pBufLen is 0 or pbBuf is null, 8 when pBufLen is below nReqLen, and -1 otherwise.
	 */
	public int checkBufferLength(Template[] pbBuf, int pBufLen, int nReqLen) {
		if (pBufLen == 0) {
			return 0;
		}
		if (pbBuf == null) {
			pBufLen = nReqLen;
			return 0;
		}
		if (pBufLen < nReqLen) {
			pBufLen = nReqLen;
			return 8;
		}
		pBufLen = nReqLen;
		return -1;
	}

	/**
	 * Reverses Crypt_PutTemplateToBuffer. pTemplate needs room for the count read from the first
	 * byte, which becomes pTemplate_count[0]. The count byte is signed, so values above 127 turn
	 * negative and no entries are read. The length field is used only for IN_PTR; the other types
	 * parse their own payload, and unknown types consume nothing past the length field.
	 */
	public int CryptGetTemplateFromBuffer(byte[] pbBuffer, int cbBuffer,
			Template[] pTemplate, int[] pTemplate_count) {
		int err = 0;
		int tlen,tlen1 , pos = 0;
		int template_count = pbBuffer[pos];
		pos++;// 第一个字节就是数据数
		pTemplate_count[0] = template_count;
		
		for (int x = 0; x < template_count; x++) {
			pTemplate[x] = new Template();
		}
		err = 0;
		pos = 1;
		for (int x = 0; x < template_count; x++) {// 按照数据数循环
			pTemplate[x].type = (0x00FF & (pbBuffer[pos++]));
			pTemplate[x].bValue = null;
			pTemplate[x].valueLen = 0;
			// A clear high bit means a 2-byte length; otherwise the 4-byte length is read with the
			// flag bit masked off.
			if ((pbBuffer[pos] & 0x80) == 0) 
			{
				tlen1 = ((pbBuffer[pos] << 8) & 0xffff)
						+ ((pbBuffer[pos + 1]) & 0xff);
				pos += 2;
			} else {
				tlen1 = ((pbBuffer[pos] & 0x7f) << 24)
						+ ((pbBuffer[pos + 1] << 16) & 0xffffff)
						+ ((pbBuffer[pos + 2] << 8) & 0xffff)
						+ ((pbBuffer[pos + 3]) & 0xff);
				pos += 4;
			}
			switch (pTemplate[x].type) {
			case CKA_TYPE_INT4:// int
				// Rebuilds the big-endian INT4 value into valueLen.
				tlen =  (pbBuffer[pos++] << 24) & (0xffffffff);
				tlen +=  (pbBuffer[pos++] << 16) & (0xffffff);
				tlen +=  (pbBuffer[pos++] << 8) & (0xffff);
				tlen +=  (pbBuffer[pos++]) & (0xff);
				pTemplate[x].bValue = null;
				pTemplate[x].valueLen = tlen;
				break;
			case CKA_TYPE_IN_PTR:// byte block
				tlen = tlen1;
				pTemplate[x].valueLen = tlen;
				if (tlen > 0) {
					pTemplate[x].bValue = new byte[tlen];
					if (pTemplate[x].bValue == null) {
						err = 2;
						break;
					}
					System.arraycopy(pbBuffer, pos, pTemplate[x].bValue, 0,
							tlen);
					pos += tlen;
				} else {
					pTemplate[x].bValue = null;
				}
				break;
			case CKA_TYPE_OUT_BUF:// long
			{
					// Bit 0x80 selects a 4-byte length and bit 0x01 says a buffer exists.
					byte b = pbBuffer[pos++];
					if ((b & 0x80) == 0) {
						tlen =  (pbBuffer[pos++] << 8) & (0xffff);
						tlen += (pbBuffer[pos++]) & (0xff);
					} else {
						tlen = (pbBuffer[pos++] << 24) & (0xffffffff);
						tlen += (pbBuffer[pos++] << 16) & (0xffffff);
						tlen += (pbBuffer[pos++] << 8) & (0xffff);
						tlen += (pbBuffer[pos++]) & (0xff);
					}
					if ((b & 0x01) == 0)
						pTemplate[x].bValue = null;
					else {
						// No data bytes follow for OUT_BUF, so this only allocates an empty buffer
						// of the announced size.
						pTemplate[x].bValue = new byte[tlen];
						if (pTemplate[x].bValue == null) {
							err = 2;
							break;
						}
					}
					pTemplate[x].valueLen = tlen;
				}
				break;
			case CKA_TYPE_OUT_PTR:// long + data
			{
					byte b = pbBuffer[pos++];
					if ((b & 0x80) == 0) {
						tlen = ((pbBuffer[pos++] << 8) & 0xffff);
						tlen += (pbBuffer[pos++]) & (0xff);
					} else {
						tlen = ((pbBuffer[pos++] << 24) & 0xffffffff);
						tlen += ((pbBuffer[pos++] << 16) & 0xffffff);
						tlen += ((pbBuffer[pos++] << 8) & 0xffff);
						tlen += ((pbBuffer[pos++]) & 0xff);
					}
					// OUT_PTR data follows only when bit 0x01 is set and the length is positive.
					if ((b & 0x01) == 0)
						pTemplate[x].bValue = null;
					else if (tlen > 0) {
						pTemplate[x].bValue = new byte[tlen];
						if (pTemplate[x].bValue == null) {
							err = 2;
							break;
						}
						System.arraycopy(pbBuffer, pos, pTemplate[x].bValue, 0,
								tlen);
						pos += tlen;
					}
					pTemplate[x].valueLen = tlen;
				}
				break;
			}

			if (err != 0)
				break;

		}
		return err;
	}

	/**
	 * Only the low byte survives the mask, so the code equals buf[3] read unsigned; bytes 00 00 00
	 * 05 give 5. The data is then passed on with offset 8 and a length 8 shorter.
	 */
	public int GetErrorFromBuffer(RecvData recvData) {
		byte[] buf = recvData.getRecvData();
		int err = 0;
		err = (buf[0] << 24) + (buf[1] << 16) + (buf[2] << 8) + (buf[3]);
		err = err & 0xff;
		int len = recvData.getRecvLen() - 8;
		recvData.setRecvData(buf, 8, len);
		recvData.setReceiveLen(len);
		recvData.setErrCode(err);
		return err;
	}

	/**
	 * Sends the container and provider names as byte blocks, using the platform default charset,
	 * plus the provider type and flags as ints, without a MAC key. Then it decodes the reply's
	 * command header, takes an error code from the body when flags are set, and logs in with the
	 * PIN only when everything succeeded. A header that cannot be decoded returns -1.
	 */
	public int OpenDevice(SlotData slot_data, SocketDataAbstract socketData) throws IOException, Exception {

		int err = 0;
		int send_len = 0, recv_len = 0;
		int err_flags = 0;

		// 把需要发送的数据（这个是开始打开设备传的4个参数）放入 param_template
		int cmd = CMD_Crypt_OpenDevice;
		int dwTimeout= 3000;
		Template[] param_template = {
				new Template(CKA_TYPE_IN_PTR, slot_data.szContainer.getBytes(),
						slot_data.szContainer.getBytes().length),
				new Template(CKA_TYPE_IN_PTR, slot_data.szProvider.getBytes(),
						slot_data.szProvider.getBytes().length),
				new Template(CKA_TYPE_INT4, null, slot_data.dwProvType),
				new Template(CKA_TYPE_INT4, null, slot_data.dwFlags) };

		int ul_param_template_count = param_template.length;
		byte[] send_buf = Crypt_Encode_Packet(cmd, param_template,
				ul_param_template_count);
		RecvData recvData = new RecvData();
		// 发送信息
		err = sendRecvMac(socketData, send_buf, send_buf.length, null, recvData, dwTimeout );
		
		if (err != 0) {
			return err;
		}
		byte tmpBuf[] = recvData.getRecvData();
		err_flags = 0;
		Packet packet = null;
		try {
			packet = decode_head(tmpBuf);
		} catch (Throwable e) {
			return -1;
		}
		recvData.setReceiveLen(packet.len);
		// The payload starts after the 4-byte command header.
		recvData.setRecvData(tmpBuf, 4, packet.len);
		if (packet.flags != 0) {
			err = GetErrorFromBuffer(recvData);
		}
		if (err == 0) {
			IscLog.iscLog
			.error(socketData.toString());
			err = login(socketData, slot_data.user_pin.toString());
		}
		return err;

	}
	/**
	 * Reads exactly 32 header bytes, then a body of packLen minus the header size. A read that
	 * returns -1 gives 95. It returns 85 for a bad mark or length, 9 for a short body and 84 for a
	 * checksum mismatch. The header buffer has PackHeader.toSize() bytes, so that size must be at
	 * least 32.
	 */
	public int recvDataMac(SocketDataAbstract socketData,RecvData recvData, byte[] macKey) {
		byte[] buf = null;
		int readLen = 0;
		int err = 0;
		buf = null;
		PackHeader pHeader;
		int headLen = PackHeader.toSize();
		buf = new byte[headLen];
		
		try {
			int size=socketData.is.read(buf, 0, 32);
			if(size==-1)
			{
				IscLog.iscLog
				.debug("\u7f51\u7edc\u9519\u8bef\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
				return 95;
			}
			// Partial reads are repeated until all 32 header bytes have arrived.
			while(size<32){
				int len=socketData.is.read(buf, size,32-size);
				if(len==-1)
				{
					IscLog.iscLog
					.debug("\u7f51\u7edc\u9519\u8bef\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
					return 95;
				}
				size+=len;
				if(size==32)
				{
					break;
				}
			}
			
		} catch (IOException e) {
			IscLog.iscLog
			.error("IOException:"+e.getMessage());
			IscLog.iscLog
			.info("IOException:"+e.getMessage());
			return 95;
		}
		pHeader = new PackHeader(buf);
		int re_len = pHeader.getDataLen() & 0xFFFF;
		int packLen = pHeader.getPackPackLen() & 0xFFFF;
		if (pHeader.getPackVer() > 1) {
			// Version 2 and above carry the high 16 bits of the length separately.
			packLen += pHeader.getPackLenH() << 16;
		}
		if (pHeader.getPackMark() != PACKMARK) {
			// The length is recorded even for a bad mark, though 85 is still returned.
			recvData.setReceiveLen(packLen);
			return 85;
		}
		if (packLen < headLen) {
			return 85;
		}
		buf = new byte[packLen - headLen];
		int mac0 = pHeader.getPackMac();

		// 计算校验码时包头中的MAC字段置零
		pHeader.setPackMac(0);
		try {
			readLen = socketData.is.read(buf, 0, packLen - headLen);
			if (readLen == -1) {
				IscLog.iscLog
				.debug("\u7f51\u7edc\u9519\u8bef\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
				return 95;
			}
			while (readLen < packLen - headLen) {
				int readLen1 = socketData.is.read(buf, readLen, packLen
						- headLen - readLen);
				// A read of 0 bytes is treated the same as end of stream.
				if (readLen1 == 0 || readLen1 == -1) {
					IscLog.iscLog
					.debug("\u7f51\u7edc\u9519\u8bef\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
					return 95;
				}
				readLen += readLen1;
			}
		} catch (IOException e) {
			// The exception is only printed; readLen then falls short of the body size and the
			// method usually returns 9.
			e.printStackTrace();
		}

		if (readLen != packLen - headLen) {
			err = 9;
		} else {
			int mac = makeMac(pHeader.toByteBuffer(), buf, packLen - headLen,
					macKey);
			if (mac != mac0) {
				err = 84;
			} else {
				re_len = pHeader.getDataLen() & 0xFFFF;
				if (pHeader.getPackVer() > 1)
					re_len += pHeader.getDataLenH() << 16;
				// The data length must fit inside the body, which includes padding.
				if (re_len < 0 || re_len > buf.length) {
					err = 85;
				} else {
					recvData.setReceiveLen(re_len);
					recvData.setPackNo(pHeader.getPackNum());
					recvData.setRecvData(buf, re_len);
				}
			}
		}

		return err;
	}

	/**
	 * Each byte becomes a space followed by two lowercase hex digits, so {0x0A, 0xFF} gives " 0a
	 * ff"; null input returns null.
	 */
	public String byteToHex(byte[] b) {
		StringBuffer strBuf = new StringBuffer();
		if (b == null)
			return null;
		for (int i = 0; i < b.length; i++) {
			if ((b[i] & 0xf0) == 0) {
				strBuf.append(" 0" + Integer.toHexString(b[i] & 0xff));
			} else {
				strBuf.append(" " + Integer.toHexString(b[i] & 0xff));
			}
		}
		return strBuf.toString();
	}

	/**
	 * Sends the PIN plus a trailing 0 byte as a single IN_PTR block, then decodes the reply as
	 * OpenDevice does. Any Throwable, including one from decoding the reply, returns -1.
	 */
	public int login(SocketDataAbstract socketData, String userPin) throws Exception {
		try {
		int err = 0;

		byte[] send_buf = null;

		int cmd = CMD_Crypt_Login;
		int dwTimeout = 3000;
		int pwdLen = userPin.length();
		byte[] bUser = new byte[pwdLen + 1];
		System.arraycopy(userPin.getBytes(), 0, bUser, 0, pwdLen);
		bUser[pwdLen] = 0;
		Template[] param_template = {
				new Template(CKA_TYPE_IN_PTR, bUser, pwdLen + 1) };
		int ul_param_template_count = param_template.length;
		send_buf = Crypt_Encode_Packet(cmd, param_template,
				ul_param_template_count);
		RecvData recvData = new RecvData();
		err = sendRecvMac(socketData, send_buf, send_buf.length, null, recvData, dwTimeout );
		byte tmpBuf[] = recvData.getRecvData();
		Packet packet = decode_head(tmpBuf);
		recvData.setReceiveLen(packet.len);
		recvData.setRecvData(tmpBuf, 4, packet.len);
		if (packet.flags != 0) {
			err = GetErrorFromBuffer(recvData);
		}
		
		return err;
	} catch (Throwable e) {
		return -1;
	}
	}
	
	/**
	 * Sends CMD_Crypt_CloseDevice with the PIN block and returns only the transport status; the
	 * reply body is not examined.
	 */
	public int loginOut(SocketDataAbstract socketData,String userPin) throws Exception {
		try {
		int err = 0;
		byte[] send_buf = null;
		int cmd = CMD_Crypt_CloseDevice;
		int dwTimeout = 3000;
		int pwdLen = userPin.length();
		byte[] bUser = new byte[pwdLen + 1];
		System.arraycopy(userPin.getBytes(), 0, bUser, 0, pwdLen);
		bUser[pwdLen] = 0;
		Template[] param_template = {
				new Template(CKA_TYPE_IN_PTR, bUser, pwdLen + 1) };
		int ul_param_template_count = param_template.length;
		send_buf = Crypt_Encode_Packet(cmd, param_template,
				ul_param_template_count);
		RecvData recvData = new RecvData();
		err = sendRecvMac(socketData, send_buf, send_buf.length, null, recvData, dwTimeout );
		
		return err;
	} catch (Throwable e) {
		return -1;
	}
	}


	
	public static void main(String[] args) {

	}
}
