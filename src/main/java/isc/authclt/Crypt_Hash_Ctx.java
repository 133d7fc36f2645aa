/*
 * Mutable holder pairing socket data with hash algorithm, length and progress fields.
 */
package isc.authclt;

import isc.vo.abstracts.SocketDataAbstract;

class Crypt_Hash_Ctx {
	SocketDataAbstract socketData;
	int dwHashAlgId;
	int dwHashLen;
	int bHashed;  //	是否已经进行过Hash运算
	byte context;
}
