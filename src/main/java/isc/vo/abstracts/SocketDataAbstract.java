/*
 * Base for connection holders such as sockets. It holds public streams and host and slot indexes,
 * plus a container name, an error code and timing values. recover and isConnected answer false
 * unless a subclass overrides them, and the timing setters return this for chaining.
 */
package isc.vo.abstracts;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 装载服务端相关信息的抽象类，作为socket，和rs232等的父类
 */
public abstract class SocketDataAbstract {

//    存储socket的类使用时需要使用的输出流
    public OutputStream os;
//    存储socket的类使用时需要使用的输入流
    public InputStream is;
//    为了方便查询的根据HostIpStr做的
    public short host_idx;
//    充值箱，充值槽号
    public short slot_idx;
//  记录充值箱使用情况
    private String containerName="";
//    连接此对象的错误码
    private int errCode;
//    超时定时执行任务的开始时间设定
    private long startTime;
//    超时定时执行结束时间设定
    private long timeOut;

    /**
     * Starts as "" rather than null, so a fresh object can be compared or trimmed;
     * IpAndContainerEquals treats an empty name as matching any container.
     */
    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public boolean recover(){
          return false;
    };

    public boolean isConnected() {
        return false;
    }

    public long getStartTime() {
        return startTime;
    }

    public SocketDataAbstract setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    /**
     * ParamSocketData sleeps three times this value, in milliseconds, before reclaiming a lent
     * socket.
     */
    public long getTimeOut() {
        return timeOut;
    }

    public SocketDataAbstract setTimeOut(long timeOut) {
        this.timeOut = timeOut;
        return this;
    }
}
