package isc.authclt;

public class SlotData {
	private int MAX_HOST = 10;
	public int slot_id;
	public String szContainer;			// 容器名称
	public String szProvider;			// 供应商
	public int dwProvType;		// 供应商类型
	public int dwFlags;			// 标志
	public StringBuffer user_pin = new StringBuffer(16);	//用户口令缓存的变量
	public int user_pin_len;
	public int status;
	public int hMutex;
	public int dwThreadId;	//创建SLOT时的进程号
	public int host_Num;	// slot 中保存的host信息数量
	/**
	 * The array length is fixed when the object is built, so changing MAX_HOST later does not
	 * resize it.
	 */
	public HostData[] host = new HostData[MAX_HOST];

	/**
	 * host entries are kept; only the host_Num count goes back to 0. user_pin gets a new buffer
	 * rather than having the old one cleared.
	 */
	public void clear(){
		MAX_HOST = 10;
		slot_id = 0;
		szContainer="";			// 容器名称
		szProvider="";			// 供应商
		dwProvType=0;		// 供应商类型
		dwFlags=0;			// 标志
		user_pin = new StringBuffer(16);	//用户口令缓存的变量
		user_pin_len = 0;
		status = 0;
		hMutex = 0;
		dwThreadId = 0;	//创建SLOT时的进程号
		host_Num = 0;	// slot 中保存的host信息数量
	}
}
