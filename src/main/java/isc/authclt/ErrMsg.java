package isc.authclt;

/**
 * Error code paired with its description, held as raw bytes.
 */
class ErrMsg
{
	// 错误代码
	int errCode;
	// 错误信息
	byte[] bErrDesc;
}
