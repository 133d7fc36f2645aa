package isc.authclt;

/**
 * Plain record; the flag bits are neither packed nor checked here.
 */
class SessionData {
	int session_handle; 	//当前会话句柄
    int flag; 	//标志位，bit0, 是否使用，bit1,bit2为模块id使用位
    short status;	//连接状态
    //各个被索引id号
    short slot_idx;
    short host_idx;
	short sock_idx;
}
