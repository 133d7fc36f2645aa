/*
 * Per-host connection record: address, port, connection counts and limits, with eight SockData
 * slots.
 */
package isc.authclt;

import java.net.InetAddress;

// 主机状态
class HostData
{
	// 连接主机信息
	private static final int MAX_SOCKET=8;  
    InetAddress IPaddr;
	int nPort;

	// 当前仍保持的连接数
	int nConnectedSockets;

	int TimeConnFailed;
	
	// 第一次连接后服务器返回的最大连接数，0为未连接成功
	int  MaxSockets;
	
	// 是否支持自动认证
    int bAutoAuth; 
	// 连接数同步锁
	int hConnMutex;  
// 第一次连接时的线程Id，仅用来做条件判断
	int dwThreadId; 
	
	
		SockData socket[] = new SockData[MAX_SOCKET];
		
	
}
