/*
 * Holds one decoded reply: a packet sequence number, two byte payloads described as a MAC and a
 * ciphertext, a separately stored length for each, and an error code. The length fields are never
 * derived from the arrays, so setReceiveLen and setReceiveLen1 must be called on their own. clean
 * resets everything to zero or null.
 */
package isc.authclt;

public class RecvData {
	private int packNo = 0;			// 请求数据包序列号
	private int recvLen = 0;		// 请求数据mac长度
	private int recvLen1 = 0;		// 请求数据秘文长度
	private byte[] recvData = null;	// 请求数据mac值
	private byte[] recvData1 = null;	// 请求数据秘文值
	private int errCode = 0;		// 返回请求错误码
	// 功能：设置请求数据mac值
	public void setRecvData(byte[] recvData)
	{
		// A null argument is ignored and the previous array is kept. Otherwise a copy is stored,
		// so later changes to the caller's array do not show here.
		if (recvData != null)
			this.recvData = recvData.clone();
	}
	// 功能：设置请求数据mac值 
	public void setRecvData(byte[] recv_data, int srcPos, int dataLen)
	{
		// recvData is replaced before the copy runs. If the range runs past the source end,
		// IndexOutOfBoundsException leaves recvData as a zero-filled array of dataLen bytes.
		recvData = new byte[dataLen];
		System.arraycopy(recv_data, srcPos, recvData, 0, dataLen);
	}
	public void setRecvData(byte[] recv_data, int dataLen)
	{
		recvData = new byte[dataLen];
		System.arraycopy(recv_data, 0, recvData, 0, dataLen);
	}
	// 功能：设置请求数据秘文值
	public void setRecvData1(byte[] recvData)
	{
		if (recvData != null)
			this.recvData1 = recvData.clone();
	}
	// 功能：设置请求数据秘文值 
	public void setRecvData1(byte[] recv_data, int srcPos, int dataLen)
	{
		recvData1 = new byte[dataLen];
		System.arraycopy(recv_data, srcPos, recvData1, 0, dataLen);
	}
	public void setRecvData1(byte[] recv_data, int dataLen)
	{
		recvData1 = new byte[dataLen];
		System.arraycopy(recv_data, 0, recvData1, 0, dataLen);
	}
	// 功能：设置接收数据mac值长度
	public void setReceiveLen(int recvLen)
	{
		this.recvLen = recvLen;
	}
	// 功能：设置接收数据秘密值长度
	public void setReceiveLen1(int recvLen1)
	{
		this.recvLen1 = recvLen1;
	}
	// 功能：设置数据包序列号
	public void setPackNo(int packNo)
	{
		this.packNo = packNo;
	}
	// 功能：设置错误码
	public void setErrCode(int errCode)
	{
		this.errCode = errCode;
	}
	// 功能：获取数据包序列号
	public int getPackNo()
	{
		return packNo;
	}
	// 功能：获取请求数据秘文长度
	public int getRecvLen1()
	{
		return recvLen1;
	}
	// 功能：获取请求数据mac长度
	public int getRecvLen()
	{
		return recvLen;
	}
	// 功能：获取请求数据mac
	public byte[] getRecvData()
	{
		// Returns the stored array itself, not a copy.
		return recvData;
	}
	// 功能：获取请求数据秘文
	public byte[] getRecvData1()
	{
		return recvData1;
	}
	// 功能：获取错误码
	public int getErrCode()
	{
		return errCode;
	}
	// 功能：清除数据
	public void clean()
	{
		packNo = 0;
		recvLen = 0;
		recvLen1 = 0;
		recvData = null;
		recvData1 = null;
		errCode = 0;
	}
	public static void main(String[] args) {
		byte[] xx = new byte[8];
		for (int i = 0; i < 8; i++)
			xx[i] = (byte)i;
		RecvData x = new RecvData();
	}
}
