/*
 * Sends cryptographic requests (signing, verification, hashing, encryption, certificate lookups
 * and a handshake split into hello and auth steps) to a remote server and returns the results
 * through RecvData. Each request method packs its arguments into a Template array, which
 * Crypt_Send_Receive encodes through the shared CryptPro, exchanges over the given socket with a
 * 30-second timeout, strips the header from and turns into an error code when the header flags are
 * set. Most callers then parse up to three result templates from the payload and leave the first
 * one's bytes and length in the caller's RecvData. Hashing, algorithm-id mapping, hex formatting
 * and timestamp building run locally without the server.
 */
package isc.authclt;

import org.bouncycastle.crypto.digests.SM3Digest;
import isc.pool.SocketPool;
import isc.util.CommonMethod;
import isc.vo.ParamSocketData;
import isc.vo.abstracts.SocketDataAbstract;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Properties;

/**
 * The CMD_ and CKA_ constants used unqualified throughout come from the two implemented
 * interfaces. Instances hold per-object buffers, so one instance used from several threads shares
 * them.
 */
public class AuthClient implements CryptProHead, CryptErrHead {
	/**
	 * Encoder, transport and template parser shared by every request method except
	 * Crypt_OpenDevice, which creates its own CryptPro.
	 */
	private CryptPro cryptPro = null;
	/**
	 * Length announced for most output templates (4096), and the chunk size for file hashing; some
	 * methods add the input length to it, for example 4096 + 1000 = 5096 for a 1000-byte input to
	 * Crypt_Encrypt.
	 */
	private int ibBuffer = 1024 * 4;
	/**
	 * Array attached to the output templates of most requests; it is reused by every call on this
	 * instance rather than allocated per call.
	 */
	private byte[] bBuffer = new byte[100];
	
	public AuthClient(){
		cryptPro = new CryptPro();
	}
	
	/** 
	 * @MethodName: setConfigFilePath 
	 * @Description: 设置配置文件路径
	 * @param strConfigFilePath
	 * @throws IOException
	 */
	public static void setConfigFilePath(String strConfigFilePath) throws IOException {
		// Static, so the setting goes to SocketPool for the whole process, not to this instance.
		SocketPool.setConfigFilePath(strConfigFilePath);
	}
	
	/** 
	 * @MethodName: setConfigProperties 
	 * @Description: 设置配置项
	 * @param properties
	 */
	public static void setConfigProperties(Properties properties) {
		// Static like setConfigFilePath; the properties are handed to SocketPool and affect every
		// AuthClient.
		SocketPool.setConfigProperties(properties);
	}
	
	/** 
	 * @MethodName: Crypt_OpenDevice 
	 * @Description: 打开密码卡设备
	 * @param socketDataAbstract 待操作密码卡的SocketData
	 * @param strContainer 容器别名
	 * @param strProvider 保留
	 * @param dwProvType 证书类型
	 * @param passwd 密码卡密码
	 * @return SocketDataAbstract
	 */
	public SocketDataAbstract Crypt_OpenDevice(SocketDataAbstract socketDataAbstract, String strContainer,
			String strProvider, int dwProvType, String passwd){
		
		// A null socket short-circuits before any slot data is built, so the caller gets null
		// rather than an object carrying an error code.
		if(socketDataAbstract == null) return null;
		
		SlotData slotData = new SlotData();
		slotData.dwProvType = dwProvType;
		slotData.szContainer = strContainer; 										// 容器别名
		slotData.szProvider = strProvider;											//保留
		// new StringBuffer(null) throws NullPointerException, so passwd must be non-null.
		slotData.user_pin = new StringBuffer(passwd);

		isc.log.IscLog.iscLog.debug("socketData的主机下标：" + socketDataAbstract.host_idx);
		// Only a socket whose error code is 0 is opened; any other code makes the method return a
		// fresh object instead of the one passed in.
		if(socketDataAbstract.getErrCode() == 0){

			CryptPro cp = new CryptPro();
			int err = 0;
			try {
				// A nonzero result from OpenDevice is only printed to standard output; the
				// returned socket object is the same one passed in, and its state after the call
				// is whatever OpenDevice left.
				err = cp.OpenDevice(slotData, socketDataAbstract);

				if (err != 0) {
					System.out.println("err ==> " + err + " ||| slotData.szContainer ==> " + slotData.szContainer);
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// The replacement carries the container name and error 113, so the caller can tell
			// which container failed even though the original socket object is dropped.
			socketDataAbstract = new ParamSocketData();
			socketDataAbstract.setContainerName(slotData.szContainer);
			socketDataAbstract.setErrCode(113);
		}

		return socketDataAbstract;
	}
	
	/** 
	 * @MethodName: Crypt_CloseDevice 
	 * @Description: 关闭打开的密码卡
	 * @param socketDataAbstract
	 */
	public void Crypt_CloseDevice(SocketDataAbstract socketDataAbstract) {

		try {
			int i;
			// Logout is tried at most five times and stops at the first attempt that returns 0;
			// exceptions from loginOut end the loop at once and are only printed.
			for (i = 0; i < 5; i++) {
				int err = cryptPro.loginOut(socketDataAbstract,"88888888");
				if (err == 0)
					break;
			}
			socketDataAbstract = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	/** 
	 * @MethodName: TestServer 
	 * @Description: 测试与签名认证服务器的连接是否正常
	 * @param socketDataAbstract
	 * @return int
	 */
	public int TestServer(SocketDataAbstract socketDataAbstract) {
		int err = 0;
		int cmd = CMD_TESTNET;
		String strTest = "TEST";
		RecvData recvData = new RecvData();
		Template[] param_template = new Template[1];

		// 初始化命令模板
		param_template[0] = new Template(CKA_TYPE_IN_PTR, strTest.getBytes(), 0x4);

		// The probe sends one 4-byte IN_PTR template holding "TEST"; success means only that the
		// exchange and header decoding produced 0, since the reply payload is not inspected.
		int ul_param_template_count = param_template.length;
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template, ul_param_template_count, recvData);
		if (err != 0)
			return err;
		return err;	
	}

	/**
	 * @MethodName: Crypt_Send_Receive
	 * @Description: 与业务服务器进行通信
	 * @param socketDataAbstract
	 * @param ulCommand
	 * @param template
	 * @param template_count
	 * @param recvData
	 * @return int
	 */
	public int Crypt_Send_Receive(SocketDataAbstract socketDataAbstract, int ulCommand, Template[] template,
			int template_count, RecvData recvData) {

		// Return codes: 95 for a null socket or an exchange that throws. Otherwise the code from
		// the exchange or from the error in the response.
		int err = 0;
		// 30 000 ms, handed to sendRecvMac for the whole exchange.
		int timeOut = 30 * 1000;

		if (socketDataAbstract == null) {
			isc.log.IscLog.iscLog.error("socketData为空");
			err = 95;
			return err;
		}
		// 新建Template数据包
		byte[] send_buf = cryptPro.Crypt_Encode_Packet(ulCommand, template, template_count);
		// Packets under 50 bytes are logged in full as hex; longer ones log only their length,
		// keeping large payloads out of the log.
		if (send_buf.length < 50) {
			isc.log.IscLog.iscLog.debug("sendData(" + send_buf.length + ")="
					+ CommonMethod.byteToHexStr(send_buf, send_buf.length));
			isc.log.IscLog.iscLog.info("sendData(" + send_buf.length + ")="
					+ CommonMethod.byteToHexStr(send_buf, send_buf.length));
		} else {
			isc.log.IscLog.iscLog.debug("sendData(" + send_buf.length + ")=...");
			isc.log.IscLog.iscLog.info("sendData(" + send_buf.length + ")=...");
		}

		// 发送并收取数据包
		try {
			// Any exception from the exchange, including I/O failures, is reported as 95, the same
			// code as a null socket.
			err = cryptPro.sendRecvMac(socketDataAbstract, send_buf, send_buf.length, null, recvData, timeOut);
		} catch (Exception e) {
			e.printStackTrace();
			err = 95;
		}
		if (err != 0)
			return err;

		byte[] tmpBuf = recvData.getRecvData();
		if(tmpBuf.length<50){
			isc.log.IscLog.iscLog.debug("从签名认证服务器获取的数据(" + tmpBuf.length + ")："+ CommonMethod.byteToHexStr(tmpBuf, tmpBuf.length));
			isc.log.IscLog.iscLog.info("从签名认证服务器获取的数据(" + tmpBuf.length + ")："+ CommonMethod.byteToHexStr(tmpBuf, tmpBuf.length));
		}else{
			isc.log.IscLog.iscLog.debug("从签名认证服务器获取的数据(" + tmpBuf.length + ")："+ "...");
			isc.log.IscLog.iscLog.info("从签名认证服务器获取的数据(" + tmpBuf.length + ")："+ "...");
		}
		// 解析接收包中的头信息
		Packet packet = cryptPro.decode_head(tmpBuf);
		// The payload is taken as the last packet.len bytes of what was received; for example 60
		// bytes received with packet.len 48 gives offset 60 - 48 = 12, dropping a 12-byte header.
		recvData.setReceiveLen(packet.len);
		recvData.setRecvData(tmpBuf, tmpBuf.length - packet.len, packet.len);
		// Nonzero header flags mean the payload is an error report; the code is read from it, but
		// recvData still holds that payload for the caller.
		if (packet.flags != 0) {
			err = cryptPro.GetErrorFromBuffer(recvData);
		}
		
		// Same under-50-byte rule as above, applied to the stripped payload length.
		if(recvData.getRecvLen()<50){
			isc.log.IscLog.iscLog.debug("recvData（" + recvData.getRecvLen() + "）="+CommonMethod.byteToHexStr(recvData.getRecvData(), recvData.getRecvLen()));
			isc.log.IscLog.iscLog.info("recvData（" + recvData.getRecvLen() + "）="+CommonMethod.byteToHexStr(recvData.getRecvData(), recvData.getRecvLen()));
		}else{
			isc.log.IscLog.iscLog.debug("recvData（" + recvData.getRecvLen() + "）="+"....");
			isc.log.IscLog.iscLog.info("recvData（" + recvData.getRecvLen() + "）="+"....");
		}
		return err;
	}

	/**
	 * @MethodName: Crypt_VerifyACert
	 * @Description: 验证证书有效性
	 * @param socketDataAbstract
	 * @param certData
	 * @return int
	 */
	public int Crypt_VerifyACert(SocketDataAbstract socketDataAbstract, byte[] certData) {
		// Uses its own RecvData, so only the return code reaches the caller; certData must be
		// non-null because its length is read.
		RecvData recvData = new RecvData();
		int err = 0;
		int cmd = CMD_Crypt_VerifyACert;
		Template[] paramTemplate = {
				new Template(CKA_TYPE_IN_PTR, certData, certData.length) 
		};

		int ul_param_template_count = paramTemplate.length;
		err = Crypt_Send_Receive(socketDataAbstract, cmd, paramTemplate, ul_param_template_count, recvData);
		if (err != 0){
			// On failure the code is also stored on the socket object, which later calls such as
			// Crypt_OpenDevice check before proceeding.
			socketDataAbstract.setErrCode(err);
			return err;
		}
		return err;
	}

	/**
	 * @MethodName: Crypt_ReadCert
	 * @Description:读取用于加密或验证签名的数字证书
	 * @param socketDataAbstract
	 * @param dwCertNum
	 * @param recvData
	 * @return int
	 * @throws Exception
	 */
	public int Crypt_ReadCert(SocketDataAbstract socketDataAbstract, int dwCertNum, RecvData recvData)
			throws Exception {
		int err = 0;
		int cmd = CMD_Crypt_ReadCert;
		// The reply may carry at most 2048 certificate bytes, the output length announced to the
		// server.
		int certLen = 1024 * 2;
		byte[] bCert = new byte[certLen];
		Template[] param_template = { 
				new Template(CKA_TYPE_INT4, null, dwCertNum), 
				new Template(CKA_TYPE_OUT_BUF, bCert, certLen) 
		};
		
		// Up to three result templates are parsed; the count goes in a one-element array so the
		// parser can write back how many it found.
		Template[] recv_template = new Template[3];
		int ul_param_template_count = param_template.length;		// 参数模板的个数
		int[] ul_recv_template_count = { recv_template.length };	// 接收模板的个数
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template, ul_param_template_count, recvData);
		if (err != 0){
			socketDataAbstract.setErrCode(err);
			return err;
		}
		// Template 0 is expected to hold the certificate; its bytes then replace the whole payload
		// in recvData.
		err = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(), recvData.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;
		// After this, recvData holds only the parsed value, not the raw reply.
		recvData.setRecvData(recv_template[0].bValue);
		recvData.setReceiveLen(recv_template[0].valueLen);
		return err;
	}

	/**
	 * @MethodName: Crypt_ReadPublicKey
	 * @Description: 读取加密的公钥
	 * @param socketDataAbstract
	 * @param dwKeySpec
	 * @param recvData
	 * @return int
	 */
	public int Crypt_ReadPublicKey(SocketDataAbstract socketDataAbstract, int dwKeySpec, RecvData recvData) {
		int err = 0;
		// Output capacity announced for the public key is 256 bytes.
		byte[] bPubkey = new byte[256];
		int pKeyLen = 256;
		int cmd = CMD_Crypt_ReadPublicKey;
		Template[] param_template = { 
				new Template(CKA_TYPE_INT4, null, dwKeySpec), 
				new Template(CKA_TYPE_OUT_BUF, bPubkey, pKeyLen) };
		int ul_param_template_count = 2;
		Template[] recv_template = new Template[3];
		
		int[] ul_recv_template_count = { recv_template.length };
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template, ul_param_template_count, recvData);
		if (err != 0)
			return err;
		err = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(), recvData.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;
		recvData.setRecvData(recv_template[0].bValue);
		recvData.setReceiveLen(recv_template[0].valueLen);
		return err;
	}

	/** 
	 * @MethodName: Crypt_GenRandom 
	 * @Description: 生成随机数
	 * @param socketDataAbstract--目标主机Socket
	 * @param randomLen--随机数长度
	 * @param recvData--存储生成的随机数
	 * @return int
	 */
	public int Crypt_GenRandom(SocketDataAbstract  socketDataAbstract,int randomLen, RecvData recvData) {
		int err = 0;
		int cmd = CMD_Crypt_GenRandom;
		// randomLen is sent twice: as the requested count and as the output length, for example 16
		// asks for 16 random bytes and announces 16 bytes of output.
		Template[] param_template = { 
				new Template(CKA_TYPE_INT4, null, randomLen),
				new Template(CKA_TYPE_OUT_BUF,bBuffer,randomLen)
		};
		int ul_param_template_count = param_template.length;			// 参数模板的个数
		Template[] recv_template = new Template[3];
		int[] ul_recv_template_count = { recv_template.length };	// 接收模板的个数
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template, ul_param_template_count, recvData);
		if (err != 0)
			return err;
		err = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(), recvData.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;
		recvData.setRecvData(recv_template[0].bValue);
		recvData.setReceiveLen(recv_template[0].valueLen);
		return err;
	}

	/**
	 * @MethodName: Crypt_Hash
	 * @Description: 生成摘要数据
	 * @param socketDataAbstract
	 * @param bData
	 * @param bDataLen
	 * @param iHashAlgId
	 * @param recvData
	 * @return int
	 */
	public int Crypt_Hash(SocketDataAbstract socketDataAbstract, byte[] bData, int bDataLen, int iHashAlgId,
			RecvData recvData) {
		int err = 0;
		int cmd = CMD_Crypt_Hash;
		
		// The output length announced is ibBuffer regardless of which hash algorithm iHashAlgId
		// selects.
		Template[] param_template = { 
				new Template(CKA_TYPE_IN_PTR, bData, bDataLen),
				new Template(CKA_TYPE_INT4, null, iHashAlgId), 
				new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer) };
		
		int ul_param_template_count = param_template.length;			// 参数模板的个数
		Template[] recv_template = new Template[3];
		int[] ul_recv_template_count = { recv_template.length };		// 接收模板的个数
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template, ul_param_template_count, recvData);
		if (err != 0)
			return err;
		err = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(), recvData.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;
		recvData.setRecvData(recv_template[0].bValue);
		recvData.setReceiveLen(recv_template[0].valueLen);
		return err;
	}

	/**
	 * @MethodName: Crypt_GenSecKey
	 * @Description: 生成会话密钥
	 * @param socketDataAbstract
	 * @param iEncAlgId
	 * @param iFlags
	 * @param recvData
	 * @return int
	 */
	public int Crypt_GenSecKey(SocketDataAbstract socketDataAbstract, int iEncAlgId, int iFlags, RecvData recvData) {
		int err = 0;
		int cmd = CMD_Crypt_GenSecKey;
		int iKey = 0;
		// The third INT4 is always 0 here, so the server receives only the algorithm and flags as
		// meaningful inputs.
		Template[] param_template = { 
				new Template(CKA_TYPE_INT4, null, iEncAlgId),
				new Template(CKA_TYPE_INT4, null, iFlags), 
				new Template(CKA_TYPE_INT4, null, iKey) 
		};

		int ul_param_template_count = param_template.length;		// 参数模板的个数
		Template[] recv_template = new Template[3];
		int[] ul_recv_template_count = { recv_template.length };	// 接收模板的个数
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template, ul_param_template_count, recvData);
		if (err != 0)
			return err;
		err = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(), recvData.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;
		// Only the length is taken from template 0; recvData keeps the raw reply payload as its
		// data.
		recvData.setReceiveLen(recv_template[0].valueLen);
		return err;
	}

	/**
	 * @MethodName: Crypt_DestroyKey
	 * @Description: 销毁密钥
	 * @param socketDataAbstract
	 * @param iKey
	 * @param recvData
	 * @return int
	 */
	public int Crypt_DestroyKey(SocketDataAbstract socketDataAbstract, int iKey, RecvData recvData) {
		int err = 0;
		int cmd = CMD_Crypt_DestroyKey;
		// The key is identified only by its integer handle.
		Template[] param_template = { new Template(CKA_TYPE_INT4, null, iKey) };

		int ul_param_template_count = param_template.length;		// 参数模板的个数
		Template[] recv_template = new Template[3];
		int[] ul_recv_template_count = { recv_template.length };	// 接收模板的个数
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template, ul_param_template_count, recvData);
		if (err != 0)
			return err;
		// Parsing confirms the reply is well formed; the parsed templates are then dropped and
		// only the code is returned.
		err = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(), recvData.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;
		return err;
	}

	/**
	 * @MethodName: Crypt_Encrypt
	 * @Description: 用指定算法和密钥加密数据
	 * @param socketDataAbstract 
	 * @param bData
	 * @param ibData
	 * @param iEncAlgId
	 * @param bKey
	 * @param ibkey
	 * @param recvData
	 * @return int
	 */
	public int Crypt_Encrypt(SocketDataAbstract socketDataAbstract,
			byte[] bData, int ibData, int iEncAlgId, byte[] bKey, int ibkey,
			RecvData recvData) {
		int err = 0;
		int cmd = CMD_Crypt_Encrypt;
		// The output length grows with the input, ibBuffer + ibData, so a 1000-byte plaintext
		// announces 5096 bytes; the key bytes travel with the request as the last template.
		Template[] param_template = { 
				new Template(CKA_TYPE_IN_PTR, bData, ibData),
				new Template(CKA_TYPE_INT4, null, iEncAlgId),
				new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer+ibData),
				new Template(CKA_TYPE_IN_PTR, bKey, ibkey) 
		};

		int ul_param_template_count = param_template.length;			// 参数模板的个数
		Template[] recv_template = new Template[3];
		int[] ul_recv_template_count = { recv_template.length };		// 接收模板的个数
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template, ul_param_template_count, recvData);
		if (err != 0)
			return err;
		err = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(), recvData.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;
		recvData.setRecvData(recv_template[0].bValue);
		recvData.setReceiveLen(recv_template[0].valueLen);
		return err;
	}

	/**
	 * @MethodName: Crypt_Decrypt
	 * @Description: 用指定算法和密钥解密数据 
	 * @param socketDataAbstract
	 * @param bEncrypted
	 * @param ibEncrypted
	 * @param iEncAlgId
	 * @param bKey
	 * @param ibkey
	 * @param recvData
	 * @return int
	 */
	public int Crypt_Decrypt(SocketDataAbstract socketDataAbstract, byte[] bEncrypted,
			int ibEncrypted, int iEncAlgId, byte[] bKey, int ibkey,
			RecvData recvData) {
		int err = 0;
		int cmd = CMD_Crypt_Decrypt;
		// Same layout as Crypt_Encrypt, with the output length ibBuffer + ibEncrypted.
		Template[] param_template = { 
				new Template(CKA_TYPE_IN_PTR, bEncrypted, ibEncrypted),
				new Template(CKA_TYPE_INT4, null, iEncAlgId),
				new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer+ibEncrypted),
				new Template(CKA_TYPE_IN_PTR, bKey, ibkey) 
		};
		int ul_param_template_count = param_template.length; 	// 参数模板的个数
		Template[] recv_template = new Template[3];
		int[] ul_recv_template_count = { recv_template.length };		// 接收模板的个数
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template, ul_param_template_count, recvData);
		if (err != 0)
			return err;
		err = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(), recvData.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;
		recvData.setRecvData(recv_template[0].bValue); 
		recvData.setReceiveLen(recv_template[0].valueLen);
		return err;
	}

	/** 
	 * @MethodName: Crypt_EncryptEx 
	 * @Description: 用指定ID的密钥加密数据 
	 * @param socketDataAbstract
	 * @param ihKey 
	 * @param bData
	 * @param ibData
	 * @param iEncAlgId
	 * @param recvData
	 * @return int
	 */
	public int Crypt_EncryptEx(SocketDataAbstract socketDataAbstract, int ihKey,
			byte[] bData, int ibData, int iEncAlgId, RecvData recvData) {
		int err = 0;
		int cmd = CMD_Crypt_EncryptEx;
		// Unlike Crypt_Encrypt, the key is referenced by handle ihKey, sent first, instead of
		// being sent as bytes; the output length stays fixed at ibBuffer.
		Template[] param_template = { 
				new Template(CKA_TYPE_INT4, null, ihKey),
				new Template(CKA_TYPE_IN_PTR, bData, ibData),
				new Template(CKA_TYPE_INT4, null, iEncAlgId),
				new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer) 
		};

		int ul_param_template_count = param_template.length;			// 参数模板的个数
		Template[] recv_template = new Template[3];
		int[] ul_recv_template_count = { recv_template.length };		// 接收模板的个数
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template, ul_param_template_count, recvData);
		if (err != 0)
			return err;
		err = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(), recvData.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;
		recvData.setRecvData(recv_template[0].bValue); 
		recvData.setReceiveLen(recv_template[0].valueLen);
		return err;
	}

	/** 
	 * @MethodName: Crypt_DecryptEx 
	 * @Description: 用指定ID的密钥解密数据 
	 * @param socketDataAbstract
	 * @param iKey
	 * @param bEncrypted
	 * @param ibEncrypted
	 * @param iEncAlgId
	 * @param recvData
	 * @return int
	 */
	public int Crypt_DecryptEx(SocketDataAbstract socketDataAbstract, int iKey, byte[] bEncrypted,
			int ibEncrypted, int iEncAlgId, RecvData recvData) {
		int err = 0;
		int cmd = CMD_Crypt_DecryptEx;
		// Decryption counterpart of Crypt_EncryptEx with the same template order: handle, data,
		// algorithm, output.
		Template[] param_template = { 		
				new Template(CKA_TYPE_INT4, null, iKey),
				new Template(CKA_TYPE_IN_PTR, bEncrypted, ibEncrypted),
				new Template(CKA_TYPE_INT4, null, iEncAlgId),
				new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer) 
		};
		
		int ul_param_template_count = param_template.length; 							// 参数模板的个数
		Template[] recv_template = new Template[3];
		int[] ul_recv_template_count = { recv_template.length };						// 接收模板的个数
		
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template, ul_param_template_count, recvData);
		if (err != 0)
			return err;
		err = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(), recvData.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;
		recvData.setRecvData(recv_template[0].bValue); 
		recvData.setReceiveLen(recv_template[0].valueLen);
		return err;
	}

	/** 
	 * @MethodName: Crypt_ClientHello 
	 * @Description: 启动SSL客户端连接模式，返回SSL客户端握手请求 
	 * @param socketDataAbstract
	 * @param iFlags
	 * @param recvData
	 * @return int
	 */
	public int Crypt_ClientHello(SocketDataAbstract socketDataAbstract, int iFlags, RecvData recvData) {

		int err = 0;
		int cmd = CMD_Crypt_ClientHello;
		// The output length announced is 1000 and does not depend on ibBuffer.
		Template[] param_template = { 
				new Template(CKA_TYPE_INT4, null, iFlags),
				new Template(CKA_TYPE_OUT_BUF, new byte[100], 1000) 
		};
		int ul_param_template_count = param_template.length; // 参数模板的个数
		Template[] recv_template = new Template[3];
		int[] ul_recv_template_count = { recv_template.length };
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template, ul_param_template_count, recvData);
		if (err != 0)
			return err;
		err = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(), recvData.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;

		recvData.setRecvData(recv_template[0].bValue);
		recvData.setReceiveLen(recv_template[0].valueLen);
		return err;
	}

	/** 
	 * @MethodName: Crypt_ClientAuth 
	 * @Description: ssl客户端身份认证
	 * @param socketDataAbstract
	 * @param bServerHello
	 * @param ibServerHello
	 * @param pRecvBuffer
	 * @return int
	 */
	public int Crypt_ClientAuth(SocketDataAbstract socketDataAbstract, byte[] bServerHello,
			int ibServerHello,RecvData pRecvBuffer) {
		int err = 0;
		int cmd = CMD_Crypt_ClientAuth;
		// Sends the server's hello bytes and returns the client's authentication message as
		// template 0.
		Template[] param_template = { 
				new Template(CKA_TYPE_IN_PTR, bServerHello,ibServerHello),
				new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer) 
		};
		int ul_param_template_count = param_template.length; 	//参数模板的个数
		Template[] recv_template = new Template[3]; 
		int[] ul_recv_template_count = { recv_template.length }; 	//接收模板的个数
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template,ul_param_template_count, pRecvBuffer);
		if (err != 0)
			return err;
		err = cryptPro.CryptGetTemplateFromBuffer(pRecvBuffer.getRecvData(), pRecvBuffer.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;

		pRecvBuffer.setRecvData(recv_template[0].bValue); 
		pRecvBuffer.setReceiveLen(recv_template[0].valueLen);
		return err;
	}

	/** 
	 * @MethodName: Crypt_ServerHello 
	 * @Description: 客户端ssl握手协商-服务器
	 * @param socketDataAbstract
	 * @param bClientHello
	 * @param ibClientHello
	 * @param pRecvBuffer
	 * @return int
	 */
	public int Crypt_ServerHello(SocketDataAbstract socketDataAbstract, byte[] bClientHello,
			int ibClientHello, RecvData pRecvBuffer) {
		
		isc.log.IscLog.iscLog.info("begin!");
		int err = 0;
		int cmd = CMD_Crypt_ServerHello;
		// Sixteen-byte block built from result template 1 and returned to the caller as the second
		// output of this call.
		byte[] hostInfo = new byte[16];
		// Two output areas are announced: the hello reply at ibBuffer and a 16-byte second result.
		Template[] param_template = { 
			new Template(CKA_TYPE_IN_PTR, bClientHello, ibClientHello),
			new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer),
			new Template(CKA_TYPE_OUT_BUF, bBuffer, 16) 
		};
		int ul_param_template_count = param_template.length;  //参数模板的个数
		Template[] recv_template = new Template[3];
		int[] ul_recv_template_count = { recv_template.length }; //接收模板的个数
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template, ul_param_template_count, pRecvBuffer);
		if (err != 0)
			return err;
		err = cryptPro.CryptGetTemplateFromBuffer(pRecvBuffer.getRecvData(), pRecvBuffer.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;
		
		try{
			pRecvBuffer.setRecvData(recv_template[0].bValue);
			pRecvBuffer.setReceiveLen(recv_template[0].valueLen);
			// Template 1 must hold at least 16 bytes; a shorter or missing template raises an
			// exception that the catch below turns into -1.
			System.arraycopy(recv_template[1].bValue, 0, hostInfo, 0, 16);
			
			// 前4字节：插槽下标、主机下标、'V'、'1'；其余字节取反
			hostInfo[0] = (byte) socketDataAbstract.slot_idx;
			hostInfo[1] = (byte) socketDataAbstract.host_idx;
			hostInfo[2] = 'V';
			hostInfo[3] = '1';
			// Bytes 4 to 15 are inverted bit by bit, for example 0x12 becomes 0xED and 0x00
			// becomes 0xFF.
			for (int i = 4; i < 16; i++) {
				hostInfo[i] ^= 0xff;
			}

			// The first output (template 0) and this 16-byte block reach the caller as two
			// separate fields of pRecvBuffer.
			pRecvBuffer.setRecvData1(hostInfo);
			pRecvBuffer.setReceiveLen1(16);
		}catch(Throwable e){
			err = -1;
			System.out.println("抓住了异常 =======================================*****");
		}
		
		// Runs even after the catch, so on failure it logs whatever second output pRecvBuffer
		// already held.
		isc.log.IscLog.iscLog.debug("recvData1="+CommonMethod.byteToHexStr(pRecvBuffer.getRecvData1(), pRecvBuffer.getRecvLen1()));
		isc.log.IscLog.iscLog.info("end!");
		
		return err;
	}

	/** 
	 * @MethodName: Crypt_ServerAuth 
	 * @Description: 服务器验证SSL客户端身份信息
	 * @param socketDataAbstract
	 * @param bClientAuth
	 * @param ibClientAuth
	 * @param bServerRandom
	 * @param ibServerRandom
	 * @param pRecvBuffer
	 * @return int
	 */
	public int Crypt_ServerAuth(SocketDataAbstract socketDataAbstract, byte[] bClientAuth,
			int ibClientAuth, byte[] bServerRandom, int ibServerRandom,
			RecvData pRecvBuffer) {
		
		isc.log.IscLog.iscLog.info("begin!");
		int err = 0;
		int cmd = CMD_Crypt_ServerAuth;
		// Two inputs and two outputs: the client's auth message plus the server random, then the
		// main result and a 16-byte second result.
		Template[] param_template = { 
				new Template(CKA_TYPE_IN_PTR, bClientAuth, ibClientAuth), 
				new Template(CKA_TYPE_IN_PTR, bServerRandom, ibServerRandom),
				new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer),
				new Template(CKA_TYPE_OUT_BUF, bBuffer, 16) 
		};
		int ul_param_template_count = param_template.length; 	// 参数模板的个数
		Template[] recv_template = new Template[3];
		int[] ul_recv_template_count = { recv_template.length }; 	// 接收模板的个数
		
		// The message reads byte 1 of bServerRandom as the host number, the position where
		// Crypt_ServerHello writes host_idx; this returns 111 before any exchange.
		if(socketDataAbstract==null){
			isc.log.IscLog.iscLog.error("找不到主机序号为["+bServerRandom[1]+"]socket连接！");
			err = 111;
			return err;
		}
		
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template,	ul_param_template_count, pRecvBuffer);
		if (err != 0)
			return err;
		err = cryptPro.CryptGetTemplateFromBuffer(pRecvBuffer.getRecvData(),pRecvBuffer.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;

		pRecvBuffer.setRecvData(recv_template[0].bValue);
		pRecvBuffer.setReceiveLen(recv_template[0].valueLen);

		// The second result is copied as parsed, with its own length, without the byte rewriting
		// done in Crypt_ServerHello.
		pRecvBuffer.setRecvData1(recv_template[1].bValue);
		pRecvBuffer.setReceiveLen1(recv_template[1].valueLen);
		
		isc.log.IscLog.iscLog.info("end!");
		return err;
	}

	/** 
	 * @MethodName: Crypt_DigestData 
	 * @Description: 生成消息摘要 
	 * @param socketDataAbstract
	 * @param bData
	 * @param ibData
	 * @param iHashAlgId
	 * @param fDetached
	 * @param pRecvBuffer
	 * @return int
	 */
	public int Crypt_DigestData(SocketDataAbstract socketDataAbstract, byte[] bData, int ibData,
			int iHashAlgId, int fDetached, RecvData pRecvBuffer) {

		int err = 0;
		int cmd = CMD_Crypt_DigestData;
		// fDetached is passed through as an INT4 flag; the digest structure comes back as template
		// 0.
		Template[] param_template = { 
				new Template(CKA_TYPE_IN_PTR, bData, ibData),
				new Template(CKA_TYPE_INT4, null, iHashAlgId),
				new Template(CKA_TYPE_INT4, null, fDetached),
				new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer) 
		};
		int ul_param_template_count = param_template.length;	// 设置参数个数
		Template[] recv_template = new Template[3];		 	 
		int[] ul_recv_template_count = { recv_template.length };	// 期望返回参数个数
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template, ul_param_template_count, pRecvBuffer);
		if(err != 0) return err;
		err = cryptPro.CryptGetTemplateFromBuffer(pRecvBuffer.getRecvData(), pRecvBuffer.getRecvLen(), recv_template, ul_recv_template_count);
		if(err != 0) return err;

		pRecvBuffer.setRecvData(recv_template[0].bValue);
		pRecvBuffer.setReceiveLen(recv_template[0].valueLen);
		return err;
	}

	/**
	 * @MethodName: Crypt_VerifyDigestedData
	 * @Description: 验证摘要数据是否正确 
	 * @param socketDataAbstract
	 * @param bDigestedData
	 * @param ibDigestedData
	 * @param bData
	 * @param ibData
	 * @return int
	 */
	public int Crypt_VerifyDigestedData(SocketDataAbstract socketDataAbstract,
			byte[] bDigestedData, int ibDigestedData, byte[] bData, int ibData) {
		int err = 0;
		int cmd = CMD_Crypt_VerifyDigestedData;
		// A private RecvData means the caller learns only the code; the reply content is parsed
		// and discarded.
		RecvData recvData = new RecvData();
		Template[] param_template = { 
				new Template(CKA_TYPE_IN_PTR, bDigestedData, ibDigestedData), 
				new Template(CKA_TYPE_IN_PTR, bData, ibData),
				new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer) 
		};
		int ul_param_template_count = param_template.length; 	// 参数模板的个数
		Template[] recv_template = new Template[3];
		int[] ul_recv_template_count = { recv_template.length }; 	// 接收模板的个数
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template,ul_param_template_count, recvData);
		if (err != 0)
			return err;
		err = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;
		return err;
	}

	/**
	 * @MethodName: Crypt_VerifySign
	 * @Description: 服务器验证签名是否有效
	 * @param socketDataAbstract
	 * @param bData
	 * @param ibData
	 * @param iSignAlgId
	 * @param iKeySpec
	 * @param bSignature
	 * @param ibSignature
	 * @param bPubKeyInfo
	 * @param ibPubKeyInfo
	 * @return int
	 */
	public int Crypt_VerifySign(SocketDataAbstract socketDataAbstract, byte[] bData, int ibData,
			int iSignAlgId, int iKeySpec, byte[] bSignature, int ibSignature,
			byte[] bPubKeyInfo, int ibPubKeyInfo) {

		int err = 0;
		int cmd = CMD_Crypt_VerifySign;

		byte[] bHash = new byte[20];
		RecvData recvData = new RecvData();
		// The public key info is sent with the signature, and no result template is parsed: a
		// return of 0 is the only success signal.
		Template[] param_template = {
				new Template(CKA_TYPE_IN_PTR, bData, ibData), 
				new Template(CKA_TYPE_INT4, null, iSignAlgId),
				new Template(CKA_TYPE_INT4, null, iKeySpec),
				new Template(CKA_TYPE_IN_PTR, bSignature, ibSignature),
				new Template(CKA_TYPE_IN_PTR, bPubKeyInfo,ibPubKeyInfo) 
		};
		int ul_param_template_count = param_template.length;	// 参数模板的个数
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template,ul_param_template_count, recvData);
		return err;
	}

	/** 
	 * @MethodName: Crypt_SignAlgIdToHashAlgId 
	 * @Description: 输入签名算法的Id,输出散列算法id 
	 * @param signAlgId
	 * @return 散列算法id；未识别的签名算法返回57
	 */
	public int Crypt_SignAlgIdToHashAlgId(int signAlgId) {
		// Maps a signature algorithm id to the hash id sent to the server; 528, 544 and 592 equal
		// the MD5, SHA1 and SHA2 ids (0x210, 0x220, 0x250) in Crypt_AlgNameToAlgId.
		int hashAlgId = -1;

		// Example: signAlgId 5 gives 528; 32 and 33 both give 33, and any id not listed, such as
		// 7, gives 57.
		if (signAlgId == 5) {
			hashAlgId = 528;		// md5
		} else if (signAlgId == 6) {
			hashAlgId = 544;		// sha1
		} else if (signAlgId == 1) {
			hashAlgId = 0;			// RSA
		} else if (signAlgId == 64) {
			hashAlgId = 592;		// sha2
		} else if (signAlgId == 33) {
			hashAlgId = 33;			// sm3
		} else if (signAlgId == 32) {
			hashAlgId = 33;			// sm3
		} else if (signAlgId == 23) {
			hashAlgId = 23;			// sm2_sm3
		} else {
			hashAlgId = 57;
		}

		return hashAlgId;
	}

	/** 
	 * @MethodName: getAlgorithm 
	 * @Description: 根据用户选择的算法标识，获取对应的散列算法名称
	 * @param isignAlgId 用户选择的算法对应的标识
	 * @return sHashAlgId 算法名称，无法识别时为null
	 */
	public String getAlgorithm(int isignAlgId) {
		// Accepts either a signature id or a hash id and returns a name Crypt_Hash understands;
		// ids not listed, including 1, give null.
		String sHashAlgId = null;

		// md5withRSA算法(0x00000005) & MD5算法(0x00000210)
		if (isignAlgId == 5 || isignAlgId == 528) {
			sHashAlgId = "MD5";
		}
		// sha1withRSA算法(0x00000006)& SHA1算法(0x00000220)
		else if (isignAlgId == 6 || isignAlgId == 544) {
			// "SHA" is a name the standard MessageDigest providers accept for SHA-1, so Crypt_Hash
			// can pass it straight through.
			sHashAlgId = "SHA";
		}
		// sha2withRSA算法(0x00000040)& SHA-256(0x00000250)
		else if (isignAlgId == 64 || isignAlgId == 592) {
			sHashAlgId = "SHA2";
		} else if (isignAlgId == 33) {
			sHashAlgId = "GBSM3";
		}
		// ECCSM3算法(0x00000017) & ECCSM3_BANK(0x00000020) & ECCSM3_RAW(0x00000019)
		else if (isignAlgId == 23 || isignAlgId == 32	|| isignAlgId == 25) {
			// 33 maps to GBSM3 while 23, 25 and 32 map to GBECSM3; both names take the SM3 branch
			// in Crypt_Hash, so the distinction does not change the digest.
			sHashAlgId = "GBECSM3";
		}

		return sHashAlgId;
	}

	/** 
	 * @MethodName: Crypt_Hash 
	 * @Description: 散列算法，输出hash值
	 * @param bData
	 * @param algorithm
	 * @return bHash
	 */
	public byte[] Crypt_Hash(byte[] bData, String algorithm){
		byte[] bHash = null;

		// The two SM3 names are handled by SM3DataDigest; every other name goes to MessageDigest.
		// algorithm must be non-null, since the else branch calls algorithm.equals.
		if ("GBSM3".equals(algorithm) || "GBECSM3".equals(algorithm)){
			SM3DataDigest sm3Digest = new SM3DataDigest();
			bHash = sm3Digest.sm3Digest(bData, bData.length);
		}else{
			MessageDigest md = null;
			try {
				// SHA2 is the only name rewritten; it becomes SHA-256, a 32-byte digest.
				if (algorithm.equals("SHA2")) {
					algorithm = "SHA-256";
				}

				// Names the provider does not know (for example a null result turned into a bad
				// string elsewhere) make the method return null rather than throw.
				md = MessageDigest.getInstance(algorithm);
			} catch (NoSuchAlgorithmException e) {
				return null;
			}
			bHash = md.digest(bData);
		}
		
		return bHash;
	}
	
	
	/** 
	 * @MethodName: Crypt_Hash 
	 * @Description: 重载上面的Crypt_Hash，只对前bLen个字节做散列
	 * @param bData
	 * @param algorithm
	 * @param bLen
	 * @return bHash
	 */
	public byte[] Crypt_Hash(byte[] bData, String algorithm, int bLen){
		byte[] bHash = null;

		if ("GBSM3".equals(algorithm) || "GBECSM3".equals(algorithm)){
			SM3DataDigest sm3Digest = new SM3DataDigest();
			// Only bytes 0 to bLen-1 are hashed, so bLen must not exceed bData.length.
			bHash = sm3Digest.sm3Digest(bData,bLen);
		}
		else{
			MessageDigest md = null;
			try {
				if (algorithm.equals("SHA2")) {
					algorithm = "SHA-256";
				}
				md = MessageDigest.getInstance(algorithm);
			} catch (NoSuchAlgorithmException e) {
				return null;
			}
			// Digests the first bLen bytes; for example bLen 0 yields the digest of empty input.
			md.update(bData, 0, bLen);
			bHash = md.digest();
		}
		
		return bHash;
	}

	/**
	 * @MethodName: Crypt_Sign
	 * @Description: 通过密码卡对数据进行签名（Hash + 签名）
	 * @param socketDataAbstract
	 * @param bData
	 * @param ibData
	 * @param iSignAlgId 	签名算法用户选定的ID
	 * @param iKeySpec
	 * @param pRecvBuffer
	 * @return int
	 */
	public int Crypt_Sign(SocketDataAbstract socketDataAbstract, byte[] bData, int ibData,
			int iSignAlgId, int iKeySpec, RecvData pRecvBuffer) {
		int err = 0;
		int cmd = CMD_Crypt_Sign;
		// Chooses between signing raw data on the server and hashing locally then sending only the
		// digest, depending on iSignAlgId.
		byte[] bHash = new byte[40];

		Template[] param_template = { 
				new Template(CKA_TYPE_IN_PTR, bData, ibData),
				new Template(CKA_TYPE_INT4, null, iSignAlgId),
				new Template(CKA_TYPE_INT4, null, iKeySpec),
				new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer)
		};

		int ul_param_template_count = param_template.length; 	// 参数模板的个数
		Template[] recv_template = new Template[3];
		int[] ul_recv_template_count = { recv_template.length }; 	// 接收模板的个数
		
		// 23, 25 and 32 are sent as the original data under CMD_Crypt_Sign; every other id is
		// hashed here first.
		if (iSignAlgId == 23 || iSignAlgId == 25 || iSignAlgId == 32) {
			// SM2算法,则对明文直接签名
			cmd = CMD_Crypt_Sign;
		} else {
			// 如果是其他算法:md5withRSA算法(0x00000005),sha1withRSA算法(0x00000006)
			// ,sha2withRSA算法(0x00000040),则获取对应的Hash算法,然后对数据的Hash值进行签名

			// 根据用户选定的算法Id,获取算法名称
			// 如果得不到算法名称,返回异常信息
			String sHashAlgId = getAlgorithm(iSignAlgId);
			// Ids getAlgorithm does not know, such as 1, stop here with 57 before any exchange.
			if (sHashAlgId == null) {
				return 57;
			}

			// 生成参数所需要的摘要
			bHash = Crypt_Hash(bData, sHashAlgId,ibData);

			// 更新第一个参数的值和参数的实际长度
			param_template[0].bValue = bHash;
			// Template 0 now carries the digest, for example 20 bytes for id 6 (SHA-1) or 32 for
			// id 64 (SHA-256), while the algorithm and key spec templates stay as given.
			param_template[0].valueLen = bHash.length;

			// 更改命令,这个命令是使用hash之后的数据进行签名
			cmd = CMD_Crypt_SignHash;
		}

		// 与业务服务器进行通信
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template, ul_param_template_count, pRecvBuffer);
		if (err != 0)
			return err;
		
		err = cryptPro.CryptGetTemplateFromBuffer(pRecvBuffer.getRecvData(), pRecvBuffer.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;

		pRecvBuffer.setRecvData(recv_template[0].bValue);
		pRecvBuffer.setReceiveLen(recv_template[0].valueLen);
		return err;
	}

	/** 
	 * @MethodName: Crypt_SignHash 
	 * @Description: 对HASH值进行签名
	 * @param socketDataAbstract
	 * @param bData
	 * @param ibData
	 * @param iSignAlgId
	 * @param iKeySpec
	 * @param pRecvBuffer
	 * @return int
	 */
	public int Crypt_SignHash(SocketDataAbstract socketDataAbstract,
			byte[] bData, int ibData, int iSignAlgId, int iKeySpec,
			RecvData pRecvBuffer) {
		int err = 0;
		// Unlike Crypt_Sign, no local hashing happens: bData is sent as the hash value exactly as
		// given.
		int cmd = CMD_Crypt_SignHash;

		Template[] param_template = { 
				new Template(CKA_TYPE_IN_PTR, bData, ibData),
				new Template(CKA_TYPE_INT4, null, iSignAlgId),
				new Template(CKA_TYPE_INT4, null, iKeySpec),
				new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer) 
		};
		int ul_param_template_count = param_template.length; // 参数模板的个数
		Template[] recv_template = new Template[3];
		int[] ul_recv_template_count = { recv_template.length }; // 接收模板的个数
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template,
				ul_param_template_count, pRecvBuffer);
		if (err != 0)
			return err;
		err = cryptPro.CryptGetTemplateFromBuffer(pRecvBuffer.getRecvData(),
				pRecvBuffer.getRecvLen(), recv_template,
				ul_recv_template_count);
		if (err != 0)
			return err;

		pRecvBuffer.setRecvData(recv_template[0].bValue);
		pRecvBuffer.setReceiveLen(recv_template[0].valueLen);
		return err;
	}

	/** 
	 * @MethodName: Crypt_SignData 
	 * @Description: 用密码卡对数据进行签名，获取SignedData
	 * @param socketDataAbstract
	 * @param bData
	 * @param ibData
	 * @param iSignAlgId
	 * @param bSignTime
	 * @param iFlags
	 * @param pRecvBuffer
	 * @return int
	 */
	public int Crypt_SignData(SocketDataAbstract socketDataAbstract, byte[] bData, int ibData,
			int iSignAlgId, byte[] bSignTime, int iFlags, RecvData pRecvBuffer) {

		// 返回码
		int err = 0;
		int cmd = CMD_Crypt_SignData;
		byte[] bHash = new byte[20];

		int bSignTimeLen = 0;

		// Only iFlags exactly 1 or 3 enlarge the output, for example ibData 1000 gives 4096 + 1000
		// = 5096; a value such as 0x11 keeps 4096.
		int outBufferLen = ibBuffer;
		if (iFlags == 1 || iFlags == 3) {
			// 则输出缓冲区的长度必须要大于待签名数据的长度
			outBufferLen += ibData;
		}

		// Bit 0x01 marks the detached form and bit 0x10 marks hash input; the detached form with
		// hash input is refused with 11.
		if ((iFlags & 1) == 1) {
			// 分离式
			if ((iFlags & 0x10) == 0x10) {
				// 分离式签名不支持hash输入,直接返回异常信息
				err = 11;
				return err;
			}
		} else {
			// 非分离式
			if ((iFlags & 0x10) == 0x10) {
				// 给定数据类型为Hash
				if (iSignAlgId == 23	|| iSignAlgId == 32) {
					// 直接对Hash进行签名
					if (ibData != 32) {
						// 给定数据不是一个SM3 hash值
						err = 7;
						return err;
					}
					// For SM2 ids 23 and 32, a 32-byte hash sets bit 0x08 on top of 0x10 before
					// sending.
					iFlags |= 8;
				}
				// SHA ids accept a hash of 32, 20 or 16 bytes; any other length gives 7, for
				// example 24.
				if (iSignAlgId == 64	|| iSignAlgId == 6) {
					// 使用sha1和sha2算法对数据进行签名
					if (ibData != 32 && ibData != 20
							 && ibData != 16) {
						// 给定数据不是一个hash值
						err = 7;
						return err;
					}
				}
			} else {
				// 给定数据类型为原始数据（RAW）
				if (iSignAlgId == 6) {
					// 获取算法名称,如果不能取得对应的散列算法名称,返回异常信息
					String sHashAlgId = getAlgorithm(iSignAlgId);
					// Id 6 always maps to "SHA", so this check only guards against getAlgorithm
					// changing.
					if (sHashAlgId == null) {
						return 57;
					}

					// 生成摘要数据
					bHash = Crypt_Hash(bData, sHashAlgId,ibData);

					// 切换摘要数据,后续将直接使用摘要数据进行签名
					bData = bHash;
					// From here bData is the 20-byte SHA-1 digest and the flags gain 0x10, so the
					// server treats the input as a hash; outBufferLen was fixed earlier from the
					// original length.
					ibData = bHash.length;
					// 标记数据为hash格式
					iFlags |= 0x10;
				}

				// For id 23 the data is hashed with SM3 (32 bytes) and the flags gain 0x18, for
				// example iFlags 0 becomes 0x18; ids other than 6 and 23 send raw data unchanged.
				if (iSignAlgId == 23) {
					// 获取算法名称,如果不能取得对应的散列算法名称,返回异常信息
					String sHashAlgId = getAlgorithm(iSignAlgId);
					if (sHashAlgId == null) {
						return 57;
					}

					// 生成摘要数据
					bHash = Crypt_Hash(bData, sHashAlgId,ibData);

					// 切换摘要数据,后续将直接使用摘要数据进行签名
					bData = bHash;
					ibData = bHash.length;
					// 标记数据为hash格式
					iFlags |= 0x18;
				}
			}
		}

		// A null sign time is sent as an empty IN_PTR template with length 0.
		if (bSignTime != null) {
			bSignTimeLen = bSignTime.length;
		}

		// Template order: data, algorithm, sign time, flags, output; the flags are the ones
		// adjusted above.
		Template[] param_template = { new Template(CKA_TYPE_IN_PTR, bData, ibData),
				new Template(CKA_TYPE_INT4, null, iSignAlgId),
				new Template(CKA_TYPE_IN_PTR, bSignTime, bSignTimeLen),
				new Template(CKA_TYPE_INT4, null, iFlags),
				new Template(CKA_TYPE_OUT_BUF, bBuffer, outBufferLen) 
		};
		int ul_param_template_count = param_template.length; 		// 参数个数
		Template[] recv_template = new Template[3];
		int[] ul_recv_template_count = { recv_template.length }; 		// 接收模板的个数
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template, ul_param_template_count, pRecvBuffer);
		if (err != 0)
			return err;
		err = cryptPro.CryptGetTemplateFromBuffer(pRecvBuffer.getRecvData(), pRecvBuffer.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;
		
		// Any failure while copying template 0, such as a missing template, is returned as 111.
		try {
			pRecvBuffer.setRecvData(recv_template[0].bValue);
			pRecvBuffer.setReceiveLen(recv_template[0].valueLen);
		}catch(Throwable t){
			err = 111;
		}
		return err;
	}

	/** 
	 * @MethodName: Crypt_VerifySignedData 
	 * @Description: 验证数字签名的有效性，返回原始数据
	 * @param socketDataAbstract
	 * @param bSignedData
	 * @param ibSignedData
	 * @param iFlags
	 * @param bData
	 * @param ibData
	 * @param bCert
	 * @param ibCert
	 * @param pRecvBuffer
	 * @return int
	 */
	public int Crypt_VerifySignedData(SocketDataAbstract socketDataAbstract,
			byte[] bSignedData, int ibSignedData, int iFlags, byte[] bData,
			int ibData, byte[] bCert, int ibCert, RecvData pRecvBuffer) {

		int err = 0;
		int cmd = CMD_Crypt_VerifySignedData;

		byte[] bHash = new byte[40];

		// 给定数据为hash时，其长度应为32、20或16字节
		if ((iFlags & 0x10) == 0x10) {
			// 给定数据类型为Hash
			if (ibData != 32 && ibData != 20
					&& ibData != 16) {
				// 给定数据不是一个hash值
				err = 7;
				return err;
			}
		}

		// The output template uses a local 4096-byte array rather than the shared buffer; the
		// hash-length rule above returns 7 for any other length, for example 24, when bit 0x10 is
		// set.
		byte[] outCert = new byte[1024 * 4];
		int outCertLen = 1024 * 4;

		Template[] param_template = { 
				new Template(CKA_TYPE_IN_PTR, bSignedData, ibSignedData),
				new Template(CKA_TYPE_INT4, null, iFlags),
				new Template(CKA_TYPE_IN_PTR, bData, ibData),
				new Template(CKA_TYPE_IN_PTR, bCert, ibCert),
				new Template(CKA_TYPE_OUT_BUF, outCert, outCertLen)
		};

		Template[] recv_template = new Template[3];
		int[] ul_recv_template_count = { recv_template.length };
		int ul_param_template_count = param_template.length; 	// 参数模板的个数
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template,ul_param_template_count, pRecvBuffer);
		if (err != 0)
			return err;
		err = cryptPro.CryptGetTemplateFromBuffer(pRecvBuffer.getRecvData(),pRecvBuffer.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;

		// Template 0 may be absent in a successful reply; recvData then keeps the raw payload
		// instead of failing.
		if(recv_template[0]!=null){
			pRecvBuffer.setRecvData(recv_template[0].bValue);
			pRecvBuffer.setReceiveLen(recv_template[0].valueLen);
		}

		return err;
	}

	/** 
	 * @MethodName: Crypt_EnvelopData 
	 * @Description: 数字信封：用于利用公钥对数据进行加密，形成消息确认的数字信封
	 * @param socketDataAbstract
	 * @param bData
	 * @param ibData
	 * @param iEncAlgId
	 * @param bRecipientCert
	 * @param ibRecipientCert
	 * @param iSignAlgId
	 * @param bSignTime
	 * @param iFlags
	 * @param pRecvBuffer
	 * @return int
	 */
	public int Crypt_EnvelopData(SocketDataAbstract socketDataAbstract,
			byte[] bData, int ibData, int iEncAlgId, byte[] bRecipientCert,
			int ibRecipientCert, int iSignAlgId, byte[] bSignTime, int iFlags,
			RecvData pRecvBuffer) {

		int err = 0;
		int cmd = CMD_Crypt_EnvelopData;
		
		// The output length announced is ibData + 102400, for example 1000-byte data announces
		// 103400 bytes.
		Template[] param_template = { 
			new Template(CKA_TYPE_IN_PTR, bData, ibData),
			new Template(CKA_TYPE_INT4, null, iEncAlgId),
			new Template(CKA_TYPE_IN_PTR, bRecipientCert, ibRecipientCert),
			new Template(CKA_TYPE_INT4, null, iSignAlgId),
			new Template(CKA_TYPE_IN_PTR, bSignTime, bSignTime == null ? 0 : bSignTime.length),
			new Template(CKA_TYPE_INT4, null, iFlags),
			new Template(CKA_TYPE_OUT_BUF, bBuffer, ibData+ 100 * 1024) 
		};
		
		int ul_param_template_count = param_template.length;			// 参数个数
		Template[] recv_template = new Template[3];
		int[] ul_recv_template_count = { recv_template.length };		// 接收模板的个数
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template, ul_param_template_count, pRecvBuffer);
		if (err != 0)
			return err;
		err = cryptPro.CryptGetTemplateFromBuffer(pRecvBuffer.getRecvData(),pRecvBuffer.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;

		pRecvBuffer.setRecvData(recv_template[0].bValue);
		pRecvBuffer.setReceiveLen(recv_template[0].valueLen);
		return err;
	}

	/** 
	 * @MethodName: Crypt_VerifyEnvelopedData 
	 * @Description: 将数字信封还原成原文形式
	 * @param socketDataAbstract
	 * @param bEnvelopedData
	 * @param ibEnvelopedData
	 * @param bEncedData
	 * @param ibEncedData
	 * @param bCert
	 * @param ibCert
	 * @param pRecvBuffer
	 * @return int
	 */
	public int Crypt_VerifyEnvelopedData(SocketDataAbstract socketDataAbstract,
			byte[] bEnvelopedData, int ibEnvelopedData, byte[] bEncedData,
			int ibEncedData, byte[] bCert, int ibCert, RecvData pRecvBuffer) {
		int err = 0;
		int cmd = CMD_Crypt_VerifyEnvelopedData;

		// Output length announced is ibEnvelopedData + 2000, for example 500 bytes of envelope
		// announce 2500.
		Template[] param_template = {
				new Template(CKA_TYPE_IN_PTR, bEnvelopedData,ibEnvelopedData),
				new Template(CKA_TYPE_IN_PTR, bEncedData, ibEncedData),
				new Template(CKA_TYPE_IN_PTR, bCert, ibCert),
				new Template(CKA_TYPE_OUT_BUF, bBuffer, ibEnvelopedData+ 1000 * 2)
		};
		
		int ul_param_template_count = param_template.length;			// 参数个数
		Template[] recv_template = new Template[3];
		int[] ul_recv_template_count = { recv_template.length };		// 接收模板个数
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template,ul_param_template_count, pRecvBuffer);
		if (err != 0)
			return err;
		err = cryptPro.CryptGetTemplateFromBuffer(pRecvBuffer.getRecvData(),pRecvBuffer.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;

		// 获取返回值
		pRecvBuffer.setRecvData(recv_template[0].bValue);
		pRecvBuffer.setReceiveLen(recv_template[0].valueLen);
		return err;
	}

	/**
	 * @MethodName: Crypt_GetCertStatus
	 * @Description: 获取证书的状态
	 * @param socketDataAbstract
	 * @param bCertInfo
	 * @param ibCertInfo
	 * @param dwFlags
	 * @param pRecvBuffer
	 * @return int
	 */
	public int Crypt_GetCertStatus(SocketDataAbstract socketDataAbstract,
			byte[] bCertInfo, int ibCertInfo, int dwFlags, RecvData pRecvBuffer) {
		int err = 0;
		int cmd = CMD_Crypt_GetCertStatus;

		// dwFlags is forwarded unchanged; the status result is template 0.
		Template[] param_template = { 
				new Template(CKA_TYPE_IN_PTR, bCertInfo, ibCertInfo),
				new Template(CKA_TYPE_INT4, null, dwFlags),
				new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer)
		};

		int ul_param_template_count = param_template.length;
		Template[] recv_template = new Template[3];
		int[] ul_recv_template_count = { recv_template.length }; 				// 接收模板的个数
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template,ul_param_template_count, pRecvBuffer);
		if (err != 0)
			return err;
		err = cryptPro.CryptGetTemplateFromBuffer(pRecvBuffer.getRecvData(),pRecvBuffer.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;

		pRecvBuffer.setRecvData(recv_template[0].bValue);
		pRecvBuffer.setReceiveLen(recv_template[0].valueLen);
		return err;
	}

	/**
	 * @MethodName: Crypt_GetUserPublicKey
	 * @Description: 通过颁发者名称和序列号获取公钥
	 * @param socketDataAbstract
	 * @param bIssuer
	 * @param ibIssuer
	 * @param bSerialNumber
	 * @param ibSerialNumber
	 * @param pRecvBuffer
	 * @return int
	 */
	public int Crypt_GetUserPublicKey(SocketDataAbstract socketDataAbstract,
			byte[] bIssuer, int ibIssuer, byte[] bSerialNumber,
			int ibSerialNumber, RecvData pRecvBuffer) {

		int err = 0;
		int cmd = CMD_Crypt_GetUserPublicKey;

		// The key is looked up by issuer and serial number, both sent as raw bytes; the key comes
		// back as template 0.
		Template[] param_template = { 
				new Template(CKA_TYPE_IN_PTR, bIssuer, ibIssuer),
				new Template(CKA_TYPE_IN_PTR, bSerialNumber,ibSerialNumber),
				new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer)
		};

		int ul_param_template_count = param_template.length;
		Template[] recv_template = new Template[3];
		int[] ul_recv_template_count = { recv_template.length }; 				// 接收模板的个数
		err = Crypt_Send_Receive(socketDataAbstract, cmd, param_template,ul_param_template_count, pRecvBuffer);
		if (err != 0)
			return err;
		err = cryptPro.CryptGetTemplateFromBuffer(pRecvBuffer.getRecvData(),	pRecvBuffer.getRecvLen(), recv_template, ul_recv_template_count);
		if (err != 0)
			return err;

		pRecvBuffer.setRecvData(recv_template[0].bValue);
		pRecvBuffer.setReceiveLen(recv_template[0].valueLen);
		
		return err;
	}

	/** 
	 * @MethodName: Crypt_AlgNameToAlgId 
	 * @Description: 将标准RSA、SSF33、SMS4 等算法名称转换为算法标识
	 * @param algName
	 * @return alg_id
	 */
	public int Crypt_AlgNameToAlgId(String algName) {
		int alg_id;

		// Matching is exact and case-sensitive ("md5" falls through to the default), and algName
		// must be non-null.
		if (algName.equals("MD5")) {
			alg_id = 0x00000210;
		} else if (algName.equals("SHA1")) {
			alg_id = 0x00000220;
		} else if (algName.equals("SHA2")) {
			alg_id = 0x00000250;
		} else if (algName.equals("RSA")) {
			alg_id = 0x00000001;
		} else if (algName.equals("MD5withRSA")) {
			alg_id = 0x00000005;
		} else if (algName.equals("SHA1withRSA")) {
			alg_id = 0x00000006;
		} else if (algName.equals("SHA2withRSA")) {
			alg_id = 0x00000040;
		} else if (algName.equals("RC4")) {
			alg_id = 0x00000111;
		} else if (algName.equals("DES3_CBC")) {
			alg_id = 0x00000133;
		} else if (algName.equals("SSF33")) {
			// 0x80001061 has its top bit set, so as a Java int it is negative.
			alg_id = 0x80001061;
		} else if (algName.equals("GBSSF33")) {
			alg_id = 0x00000201;
		} else if (algName.equals("GBSSF33_CBC")) {
			alg_id = 0x00000202;
		} else if (algName.equals("GBSM1")) {
			alg_id = 0x00000101;
		} else if (algName.equals("GBSM1_CBC")) {
			alg_id = 0x00000102;
		} else if (algName.equals("GBSMS4")) {
			alg_id = 0x00000401;
		} else if (algName.equals("GBSMS4_CBC")) {
			alg_id = 0x00000402;
		} else if (algName.equals("GBSM3")) {
			alg_id = 0x00000021;
		} else if (algName.equals("GBECC")) {
			alg_id = 0x00000010;
		} else if (algName.equals("GBECSM3")) {
			alg_id = 0x00000017;
		} else if (algName.equals("GBECSM3_RAW")) {
			alg_id = 0x00000019;
		} else if (algName.equals("GBECSM3_BANK")) {
			alg_id = 0x00000020;
		} else if (algName.equals("IDEA_CBC")) {
			alg_id = 0x00000342;
		}
		// SM系列算法的简写名称
		else if (algName.equals("SM3")) {
			// Short SM names map to the same ids as their GB counterparts, for example SM3 and
			// GBSM3 both give 0x21.
			alg_id = 0x00000021;
		} else if (algName.equals("SM2")) {
			alg_id = 0x00000010;
		} else if (algName.equals("SM2+SM3")) {
			alg_id = 0x00000017;
		} else if (algName.equals("SM1")) {
			alg_id = 0x00000101;
		} else if (algName.equals("SM1_CBC")) {
			alg_id = 0x00000102;
		} else if (algName.equals("SM4")) {
			alg_id = 0x00000401;
		} else if (algName.equals("SM4_CBC")) {
			alg_id = 0x00000402;
		} else {
			// 0x3A is 57, the same code the other methods return for an unknown algorithm.
			alg_id = 0x0000003A; // 未识别的算法名称
		}

		return alg_id;
	}

	/** 
	 * @MethodName: Crypt_HashFile 
	 * @Description: 计算文件摘要
	 * @param strFileName
	 * @param iHashAlgid
	 * @param recvData
	 * @return int
	 */
	public int Crypt_HashFile(String strFileName, int iHashAlgid,
			RecvData recvData) {
		int err = 0;

		byte[] bHash = null;
		// Hashes the file locally in 4096-byte chunks without contacting the server;
		// try-with-resources closes the stream on every path, and the explicit close calls before
		// it repeat a close that has no further effect.
		try (FileInputStream fis = new FileInputStream(strFileName)) {

			byte[] data = new byte[ibBuffer];
			int dataLen = 0;

			// Accepts the same ids as getAlgorithm, for example 528 gives MD5 with a 16-byte
			// result; unknown ids return 57 before reading.
			String strHashAlgName = getAlgorithm(iHashAlgid);
			if (strHashAlgName == null) {
				fis.close();
				return 57;
			}

			// Compares by reference, which matches here because getAlgorithm returns these exact
			// string literals, and Java interns string literals.
			if (strHashAlgName == "GBSM3" || strHashAlgName == "GBECSM3") {
				// 使用国密标准算法做hash
				// 新建一个SM3Digest算法摘要
				SM3Digest sm3Digest = new SM3Digest();

				// 读取文件开始计算hash
				while ((dataLen = fis.read(data)) != -1) {
					// 不断地输入数据块
					sm3Digest.update(data, 0, dataLen);
				}
				fis.close();
				// 计算hash值
				byte[] sm3Hash = new byte[32];
				// SM3 always yields 32 bytes, written at offset 0 of the array.
				sm3Digest.doFinal(sm3Hash, 0);

				recvData.setRecvData(sm3Hash);
				recvData.setReceiveLen(sm3Hash.length);
			} else {
				// 使用国际常用算法做hash
				if (strHashAlgName.equals("SHA2")) {
					strHashAlgName = "SHA-256";
				}
				// SHA2 is rewritten to SHA-256 first; "MD5" and "SHA" pass through unchanged.
				MessageDigest md = MessageDigest.getInstance(strHashAlgName);

				while ((dataLen = fis.read(data)) != -1) {
					md.update(data, 0, dataLen);
				}
				fis.close();

				bHash = md.digest();

				recvData.setRecvData(bHash);
				recvData.setReceiveLen(bHash.length);
			}
		} catch (FileNotFoundException e) {
			// Error codes: 13 missing file, 57 unsupported algorithm, 20 read failure; recvData is
			// untouched on these paths.
			err = 13;
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			err = 57;
			e.printStackTrace();
		} catch (IOException e) {
			err = 20;
			e.printStackTrace();
		}

		return err;
	}

	public void clean() throws IOException {
	}

	@Override
	protected void finalize() throws Throwable {
	}

	/** 
	 * @MethodName: byteToHex 
	 * @Description: 数组转16进制字符串
	 * @param b
	 * @return str
	 */
	public String byteToHex(byte[] b) {
		// Produces two lowercase hex digits per byte with no separator; null input gives null and
		// an empty array gives an empty string.
		StringBuffer strBuf = new StringBuffer();

		if (b == null)
			return null;

		for (int i = 0; i < b.length; i++) {
			// Bytes below 0x10 get a leading zero, for example 0x0A becomes "0a" and 0xFF becomes
			// "ff", so {0x0A, 0xFF} gives "0aff".
			if ((b[i] & 0xF0) == 0) {
				strBuf.append("0" + Integer.toHexString(b[i] & 0xFF));
			}
			else {
				strBuf.append(Integer.toHexString(b[i] & 0xFF));
			}
		}

		return strBuf.toString();
	}

	/** 
	 * @MethodName: getCurrentDateTime 
	 * @Description: 获取当前日期和时间
	 * @return bTime
	 */
	public byte[] getCurrentDateTime() {
		// Eight-byte local timestamp: year in two bytes, then month, day, hour, minute, second,
		// and a zero pad byte.
		byte[] bTime = new byte[8];

		Calendar cl = Calendar.getInstance();
		int year = cl.get(Calendar.YEAR);

		// The year is split big-endian, for example a year value of 300 gives 0x01 then 0x2C.
		bTime[0] = (byte) ((year >> 8) & 0xFF);		// 年份高字节
		bTime[1] = (byte) (year & 0xFF);			// 年份低字节
		// Calendar.MONTH counts from 0, so 1 is added to store January as 1 and December as 12.
		bTime[2] = (byte)(cl.get(Calendar.MONTH) + 1);			// 月份
		bTime[3] = (byte)cl.get(Calendar.DAY_OF_MONTH);			// 日
		bTime[4] = (byte)cl.get(Calendar.HOUR_OF_DAY);			// 时
		bTime[5] = (byte)cl.get(Calendar.MINUTE);				// 分
		bTime[6] = (byte)cl.get(Calendar.SECOND);				// 秒

		// 占位
		bTime[7] = 0;

		return bTime;
	}
	
	public void test_auth(RecvData pRecvBuffer){
		int err = 0;
	}
}
