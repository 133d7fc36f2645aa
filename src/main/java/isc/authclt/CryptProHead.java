/*
 * Holds the shared int constants for the authentication client: argument type tags, command codes,
 * algorithm identifiers and signing flags. As an interface, every field is implicitly public
 * static final, so code can implement it or name the constants directly. Values are not unique
 * across groups, since several algorithm ids reuse the same number. A value therefore means
 * something only together with the command or parameter that takes it.
 */
package isc.authclt;

public interface CryptProHead
{
	 
	/**
	 * Type tags run from 4 to 7; no tags below 4 are defined here.
	 */
	int CKA_TYPE_INT4	  	=	4;
	int CKA_TYPE_IN_PTR 	=	5;
	int CKA_TYPE_OUT_BUF	=	6;
	int CKA_TYPE_OUT_PTR  	=	7;
	 
	/**
	 * Basic command codes run 1 to 13 with no gaps, and the crypt commands start at 32, so the two
	 * ranges cannot collide.
	 */
	int CMD_CLIENTHELLO 	=	1;
	int CMD_CLIENTAUTH	    =	2;
	int CMD_GETSRVPARAM	    =	3;
	int CMD_GETSRVINFO	    =	4;
	int CMD_GETOPTMSG   	=	5;
	int CMD_SIGNDATA	    =	6;
	int CMD_VERIFYSIGN	    = 	7;
	int CMD_TESTNET	        =	8;
	int CMD_AUTHMGR		    =	9;
	int CMD_GETSRVSTATUS    =	10;
	int CMD_SETSCAPARAM		=   11;
	int CMD_TESTCARD		=   12;
	int CMD_TESTLICENSE		=   13;

	int CMD_Crypt_Base		    = 32;
	/**
	 * Each crypt command is an offset from CMD_Crypt_Base, e.g. OpenDevice is 32 + 1 = 33, so
	 * changing the base shifts every crypt command.
	 */
	int CMD_Crypt_OpenDevice	= (CMD_Crypt_Base + 1);
	int CMD_Crypt_CloseDevice	= (CMD_Crypt_Base + 2);
	int CMD_Crypt_WriteCert		= (CMD_Crypt_Base + 3);
	int CMD_Crypt_ReadCert		= (CMD_Crypt_Base + 4);
	int CMD_Crypt_GenRandom		= (CMD_Crypt_Base + 5);
	int CMD_Crypt_ReadPublicKey	= (CMD_Crypt_Base + 6);
	int CMD_Crypt_GenKeyPair	= (CMD_Crypt_Base + 7);
	int CMD_Crypt_Hash			= (CMD_Crypt_Base + 8);
	int CMD_Crypt_PublicEncrypt	= (CMD_Crypt_Base + 9);
	int CMD_Crypt_PrivateDecrypt	= (CMD_Crypt_Base + 10);
	
	/**
	 * Offsets 11 to 15 are skipped, so Sign is 32 + 16 = 48.
	 */
	int CMD_Crypt_Sign			 = (CMD_Crypt_Base + 16);
	int CMD_Crypt_SignHash		 = (CMD_Crypt_Base + 17);
	int CMD_Crypt_VerifySign	 = (CMD_Crypt_Base + 18);
	
	int CMD_Crypt_Encrypt		 = (CMD_Crypt_Base + 21);
	int CMD_Crypt_EncryptEx		 = (CMD_Crypt_Base + 22);
	int CMD_Crypt_Decrypt		 = (CMD_Crypt_Base + 23);
	int CMD_Crypt_DecryptEx		 = (CMD_Crypt_Base + 24);
	int CMD_Crypt_GenSecKey		 = (CMD_Crypt_Base + 25);
	int CMD_Crypt_ExportSecKey	 = (CMD_Crypt_Base + 26);
	int CMD_Crypt_ImportSecKey	 = (CMD_Crypt_Base + 27);
	int CMD_Crypt_DestroyKey	 = (CMD_Crypt_Base + 28);
	
	int CMD_Crypt_Login			 = (CMD_Crypt_Base + 29);
	int CMD_Crypt_Logout		 = (CMD_Crypt_Base + 30);
	int CMD_Crypt_ChangePin		 = (CMD_Crypt_Base + 31);
	
	int CMD_Crypt_DigestData	 = (CMD_Crypt_Base + 32);
	int CMD_Crypt_VerifyDigestedData = (CMD_Crypt_Base + 33);
	int CMD_Crypt_SignData		 = (CMD_Crypt_Base + 34);
	int CMD_Crypt_VerifySignedData	= (CMD_Crypt_Base + 35);

	int CMD_Crypt_EnvelopData	  = (CMD_Crypt_Base + 36);
	int CMD_Crypt_VerifyEnvelopedData = (CMD_Crypt_Base + 37);

	int CMD_Crypt_EncryptData	 = (CMD_Crypt_Base + 38);
	int CMD_Crypt_DecryptData	 = (CMD_Crypt_Base + 39);
	
	int CMD_Crypt_ClientHello	  = (CMD_Crypt_Base + 40);
	int CMD_Crypt_ServerHello	  = (CMD_Crypt_Base + 41);
	int CMD_Crypt_ClientAuth	  = (CMD_Crypt_Base + 42);
	int CMD_Crypt_ServerAuth	  = (CMD_Crypt_Base + 43);
	int CMD_Crypt_GetUserPublicKey = (CMD_Crypt_Base + 44);
	
	/**
	 * Offsets 45 and 46 are unused, so GetCertStatus is 32 + 47 = 79.
	 */
	int CMD_Crypt_GetCertStatus	  = (CMD_Crypt_Base + 47);
	
	/**
	 * 32 + 84 = 116, the highest command code in this interface.
	 */
	int CMD_Crypt_VerifyACert	  = (CMD_Crypt_Base + 84);
	
	/**
	 * Declared short rather than int; 0x504b is 20555, which fits in a signed short.
	 */
	short PACKMARK 	    =	0x504b;
	
	// 算法定义
	
	// 标准的 ALGID（和 WINCRYPT.H 兼容）
	
	int CRYPT_ALGID_NONE				=	0x00;
	int CRYPT_ALGID_RSA_PKCS			=	0x01;
	int CRYPT_ALGID_RSA_X_509			=	0x03;
	
	/**
	 * The RSA, ECDSA and SM2 ids in this block are small values, while the host ids further down
	 * use a separate, wider numbering.
	 */
	int CRYPT_ALGID_MD5_RSA_PKCS		=	0x05;
	int CRYPT_ALGID_SHA1_RSA_PKCS		=	0x06;
	int CRYPT_ALGID_SHA256_RSA_PKCS		=   0x40;
	int CRYPT_ALGID_SHA512_RSA_PKCS		=   0x42;
	
	int CRYPT_ALGID_GB_ECC				=	0x0010;
	int CRYPT_ALGID_GB_ECDSA_SHA1		=	0x0012;
	int CRYPT_ALGID_GB_ECDSA_SHA256		=	0x0013;
	int CRYPT_ALGID_GB_ECDSA_SHA512		=	0x0015;
	int CRYPT_ALGID_GB_ECDSA_SM3	    =	0x0017;
	
	int CRYPT_ALGID_GB_ECH				=	0x0018;
	
	int CRYPT_ALGID_GB_SM2_SM3_RAW		=	0x0019;
	
	
	int CRYPT_ALGID_GB_SM2_SM3_Bank		=	0x0020;
	
	/**
	 * The 0X and 0x prefixes are equivalent in Java.
	 */
	int CRYPT_ALGID_GB_SM3	        =	0X0021;
	int CRYPT_ALGID_GB_SHA1			=	0X0022;
	int CRYPT_ALGID_GB_SHA256		=   0X0023;
	int CRYPT_ALGID_GB_SHA512		=   0X0025;
	
	int SGD_RSA							=	0x00010000;
	/**
	 * The three SM2 ids differ by a single bit each (0x100, 0x200, 0x400) on top of 0x00020000.
	 */
	int SGD_SM2_1						=	0x00020100;
	int SGD_SM2_2						=	0x00020200;
	int SGD_SM2_3						=	0x00020400;
	
	/**
	 * These hash ids are distinct single bits 1, 2, 4 and 8.
	 */
	int SGD_SM3				=	0x00000001;
	int SGD_SHA1			=	0x00000002;
	int SGD_SHA256			=	0x00000004;
	int SGD_SHA512			=	0x00000008;
	
    int S_HASH_HARD128		=	0x40;
	int S_HASH_MD5			=	0x80;

//	国密
	int SGD_SM1_ECB			= 0x00000101;   // SM1 算法ECB 加密模式
	/**
	 * In this group the second byte picks the algorithm (0x1 SM1, 0x2 SSF33, 0x4 SMS4) and the low
	 * byte the mode, e.g. 0x0208 is SSF33 OFB.
	 */
	int SGD_SM1_CBC			= 0x00000102;   // SM1 算法CBC 加密模式
	int SGD_SM1_CFB			= 0x00000104;   // SM1 算法CFB 加密模式
	int SGD_SM1_OFB			= 0x00000108;   // SM1 算法OFB 加密模式
	int SGD_SM1_MAC			= 0x00000110;   // SM1 算法MAC 运算

	int SGD_SSF33_ECB		= 0x00000201;   // SSF33 算法ECB 加密模式
	int SGD_SSF33_CBC		= 0x00000202;   // SSF33 算法CBC 加密模式
	int SGD_SSF33_CFB		= 0x00000204;   // SSF33 算法CFB 加密模式
	int SGD_SSF33_OFB		= 0x00000208;   // SSF33 算法OFB 加密模式
	int SGD_SSF33_MAC		= 0x00000210;   // SSF33 算法MAC 运算

	int SGD_SMS4_ECB		= 0x00000401;   // SMS4 算法ECB 加密模式
	int SGD_SMS4_CBC		= 0x00000402;   // SMS4 算法CBC 加密模式
	int SGD_SMS4_CFB		= 0x00000404;   // SMS4 算法CFB 加密模式
	int SGD_SMS4_OFB		= 0x00000408;   // SMS4 算法OFB 加密模式
	int SGD_SMS4_MAC		= 0x00000410;   // SMS4 算法MAC 运算

	/**
	 * These equal SGD_SSF33_ECB and SGD_SM1_ECB, so the names cannot be told apart by value.
	 */
	int CRYPT_ALGID_GB_SSF33 =	0x00000201;  // 国家商用密码分析中心AlgID
	int CRYPT_ALGID_GB_SM1   =	0x00000101;
//    主机ALGID
	int CRYPT_ALGID_MD5						=0x00000210;
	/**
	 * CRYPT_ALGID_MD5 equals SGD_SSF33_MAC (0x210), and CRYPT_ALGID_RC4_KEY_GEN below equals
	 * SGD_SM1_MAC (0x110), so a switch over both groups cannot have both cases.
	 */
	int CRYPT_ALGID_MD5_HMAC				=0x00000211;
	int CRYPT_ALGID_SHA1					=0x00000220;
	int CRYPT_ALGID_SHA1_HMAC				=0x00000221;
	int CRYPT_ALGID_SHA256					=0x00000250;
	int CRYPT_ALGID_SHA384					=0x00000260;
	int CRYPT_ALGID_SHA512					=0x00000270;

	int CRYPT_ALGID_ECC						=0x00001040;
	int CRYPT_ALGID_ECDSA					=0x00001041;
	int CRYPT_ALGID_ECDSA_SHA1				=0x00001042;
	int CRYPT_ALGID_ECDSA_SHA256			=0x00001044;
	int CRYPT_ALGID_ECDSA_SHA384			=0x00001045;
	int CRYPT_ALGID_ECDSA_SHA512			=0x00001046;

	int CRYPT_ALGID_RC4_KEY_GEN				=0x00000110;
	int CRYPT_ALGID_RC4						=0x00000111;

	int CRYPT_ALGID_DES_KEY_GEN				=0x00000120;
	int CRYPT_ALGID_DES_ECB					=0x00000121;
	int CRYPT_ALGID_DES_CBC					=0x00000122;
	int CRYPT_ALGID_DES_MAC						=0x00000123;
	int CRYPT_ALGID_DES_MAC_GENERAL			=0x00000124;
	int CRYPT_ALGID_DES_CBC_PAD				=0x00000125;
	int CRYPT_ALGID_DES2_KEY_GEN			=0x00000130;
	int CRYPT_ALGID_DES3_KEY_GEN			=0x00000131;
	int CRYPT_ALGID_DES3_ECB				=0x00000132;
	int CRYPT_ALGID_DES3_CBC				=0x00000133;
	int CRYPT_ALGID_DES3_MAC						=0x00000134;
	int CRYPT_ALGID_DES3_MAC_GENERAL		=0x00000135;
	int CRYPT_ALGID_DES3_CBC_PAD			=0x00000136;

	int CRYPT_ALGID_IDEA_KEY_GEN			=0x00000340;
	int CRYPT_ALGID_IDEA_ECB				=0x00000341;
	int CRYPT_ALGID_IDEA_CBC				=0x00000342;
	int CRYPT_ALGID_IDEA_CBC_PAD			=0x00000345;

	/**
	 * These exceed Integer.MAX_VALUE, so as Java ints they are negative, e.g. 0x80000010 is
	 * -2147483632. Compare them with == or as unsigned values, not with < or >.
	 */
	int CRYPT_ALGID_UEA						=0x80000010;
	int CRYPT_ALGID_SSF33					=0x80001061;
	int CRYPT_ALGID_SSF33_KEY_GEN			=0x80004113;

	
	
	/**
	 * Each flag is a separate bit (0x01, 0x02, 0x04, 0x10), so flags can be combined with |, e.g.
	 * 0x01 | 0x10 = 0x11.
	 */
	int SIGN_INCLUDE_NONE		=  	0x00;	// 签名时不需要附加参数(总是包含证书)
	int SIGN_INCLUDE_DATA		=  	0x01;	// 签名内包含原始数据(对于CMS签名，如果设置此标志，则签名结果中包含原文数据。默认不包含)
	int SIGN_INCLUDE_CERT		=  	0x02;  //	不包含签名证书(对于CMS签名，如果设置此标志，则签名结果中不包含证书。默认包含)
	int SIGN_EXCLUDE_SIGN		=  	0x04; // 不需签名值（GB_COSE签名）(如果设置此标志，则签名结果中不包含签名结果。默认包含)
	int SIGN_HASHED_DATA		=  	0x10;  //	已经进行Hash运算（GB_COSE签名）
	
	
}
