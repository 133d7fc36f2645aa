package isc.authclt;

/**
 * Field holder with no behavior; nothing here ties len to data.length.
 */
class Packet {
	byte cmd; //命令代码
	byte flags; //包标识，包括是否定长，是否填充
    int len; //数据段长度
    ErrMsg errMsg;
    byte data[]; //数据内容
}
