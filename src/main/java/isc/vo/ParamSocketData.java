/*
 * Holds login parameters (ip list, provider name, provider type, password) and tracks one socket
 * lent out during a client hello. startClientHello records the socket and submits a task to
 * SocketPool's executor. After three times the socket's timeout, that task returns the socket to
 * the pool through callBack unless stopClientHello took it first. The task's hand-back and
 * stopClientHello each check and clear workSocket while holding the ParamSocketData class lock,
 * which every instance shares.
 */
package isc.vo;

import isc.pool.SocketPool;
import isc.vo.abstracts.SocketDataAbstract;

import java.util.concurrent.Future;

/**
 * 用户名和密码操作时使用此类
 */
public class ParamSocketData extends SocketDataAbstract {
//    要连接的ip的数组
    private String[] ipList;
//    登录用户名
    private String strProvider;
//    用户类型
    private int dwProvType;
//    登录密码
    private String passwd;
//    超时检测任务，获取后在线程池运行中改变状态
    private Future future;
//    正在干活的socketdata
    private SocketDataAbstract workSocket;

    public ParamSocketData setStrProvider(String strProvider){
        this.strProvider=strProvider;
        return this;
    }
    public ParamSocketData setDwProvType(int dwProvType){
        this.dwProvType=dwProvType;
        return  this;
    }
    public ParamSocketData setPasswd(String passwd){
        this.passwd=passwd;
        return this;
    }
    public String getStrProvider(){
        return strProvider;
    }
    public int getDwProvType(){
        return dwProvType;
    }
    public String getPasswd(){
        return passwd;
    }
//    判断是否有正在工作的socket
    public boolean isHaveWork(){
        return  workSocket!=null;
    }
// 私有的，外界只能通过stop的方法获取出去（方法同步）
    private void setWorkSocket(SocketDataAbstract workSocket){
        this.workSocket = workSocket;
    }
    private SocketDataAbstract getWorkSocket(){
        return workSocket;
    }
// 停止检测任务，并取出正在工作的socket
    public SocketDataAbstract stopClientHello(){
        // Null here means either no checker was started or the checker already returned the socket
        // to the pool and cleared the future; callers get no socket in either case.
        if(future==null){
            return null;
        }
        synchronized (ParamSocketData.class){
            SocketDataAbstract socketDataAbstract= workSocket;
            workSocket=null;
            // Cancelling interrupts the task, whose catch block hands nothing back. The task may
            // have ended and cleared the future since the check above.
            if(future!=null)
                future.cancel(true);
            future=null;
            return socketDataAbstract;
        }
    }
// 标记传入的socket在工作，并开启一个超时后归还它的检测任务
    public void startClientHello(SocketDataAbstract socketDataAbstract){
        // A null socket is refused with NullPointerException before any state changes, so
        // workSocket and future stay as they were.
        if(socketDataAbstract==null){
            throw new NullPointerException();
        }
        workSocket=socketDataAbstract;
        // The future is kept so that stopClientHello can cancel the sleeping checker with an
        // interrupt.
        future= SocketPool.getInstance().getEXECUTOR_SERVICE().submit(new Runnable() {
            @Override
            public void run() {
                try {
//                    判断为空直接return
                    if(workSocket==null){
                        return ;
                    }
//                    否则的话，干活的不为空，睡眠3倍数据处理时间后归还
                    Thread.sleep(socketDataAbstract.getTimeOut()*3);
                    // For example, a timeout of 2000 ms makes the checker wait 6000 ms before it
                    // takes the lock.
                    synchronized (ParamSocketData.class) {
//                        等的时候很危险，看看是不是已经被拿走了
                        if(ParamSocketData.this.getWorkSocket()==null){
                            return;
                        }
                        // After callBack returns the socket to the pool, both fields are cleared,
                        // so isHaveWork reports false and a later stopClientHello returns null
                        // instead of a socket already handed back.
                        SocketPool.getInstance().callBack(ParamSocketData.this.getWorkSocket());
                        setWorkSocket(null);
                        future = null;
                    }
                } catch (InterruptedException e){
                    // Interrupted only by stopClientHello, which has already taken the socket. By
                    // now the field may hold a later client hello's socket, which stays with it.
                }
            }
        });
    }
    public String[] getIpList() {
        return ipList;
    }
    public ParamSocketData setIpList(String[] ipList) {
        this.ipList = ipList;
        return this;
    }
}
