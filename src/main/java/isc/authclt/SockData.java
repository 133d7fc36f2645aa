/*
 * Groups one connection's socket, semaphore handle, status, use time and 16-byte client random.
 */
package isc.authclt;

import java.net.Socket;

class SockData {
	Socket sock; 			//当前socket句柄
    int hSemaphore; 		//同步锁
    int status;
	int useTime;
	byte sk[] = new byte[16];			//客户端随机数
}
