/*
 * Bundles the inputs and progress of a queue lookup. The inputs are the list of PoolSocketData to
 * search and the container name, ip and hostIpStr being sought. The progress is a flag, the
 * current index, the end index and whether the scan has finished. Every setter returns this, so a
 * caller can set all fields in one chained expression.
 */
package isc.vo;

import isc.pool.vo.PoolSocketData;

import java.util.List;

/**
 * 在获取队列的时候，需要传入的参数配置表，方便进行拆分
 */
public class QueueGetParams {

//    存储容器的队列
    private List<PoolSocketData> normalQueue;
//    要获取的容器名
    private String containerName;
//    根据充值箱名查询时可能存在，用于统一格式
    private String ip;
//    设定慢速在使用的标识位
    private int flag;
//    当前索引
    private int nowIndex;
//    结束索引
    private long endIndex;
//    是否已结束
    private boolean isEnd;
//    内部生成socketPoolData的hostIpStr
    private String hostIpStr;

    /**
     * Leaves every field at its default: a null list, null strings, zero flag and indexes, and
     * isEnd false.
     */
    public QueueGetParams(){

    }
    /**
     * Stores the caller's list reference itself, so later changes to that list are seen through
     * getNormalQueue.
     */
    public QueueGetParams(List<PoolSocketData> normalQueue){
        this.normalQueue=normalQueue;
    }


    public List<PoolSocketData> getNormalQueue() {
        return normalQueue;
    }

    public QueueGetParams setNormalQueue(List<PoolSocketData> normalQueue) {
        this.normalQueue = normalQueue;
        return this;
    }

    public int getNowIndex() {
        return nowIndex;
    }

    public QueueGetParams setNowIndex(int nowIndex) {
        this.nowIndex = nowIndex;
        return this;
    }

    /**
     * The end index is a long while nowIndex is an int, so comparisons between them widen nowIndex
     * to long.
     */
    public long getEndIndex() {
        return endIndex;
    }

    public QueueGetParams setEndIndex(long endIndex) {
        this.endIndex = endIndex;
        return this;
    }

    public boolean isEnd() {
        return isEnd;
    }

    public QueueGetParams setEnd(boolean end) {
        isEnd = end;
        return this;
    }

    public String getContainerName() {
        return containerName;
    }

    public QueueGetParams setContainerName(String containerName) {
        this.containerName = containerName;
        return this;
    }

    public String getIp() {
        return ip;
    }

    public QueueGetParams setIp(String ip) {
        this.ip = ip;
        return this;
    }

    public int getFlag() {
        return flag;
    }

    public QueueGetParams setFlag(int flag) {
        this.flag = flag;
        return this;
    }

    public String getHostIpStr() {
        return hostIpStr;
    }

    public QueueGetParams setHostIpStr(String hostIpStr) {
        this.hostIpStr = hostIpStr;
        return this;
    }
}
