/*
 * Selection step for the server-random strategy; like the container variant, it removes the chosen
 * entry from the list.
 */
package isc.pool.socket.handle.strategys;

import isc.pool.socket.handle.strategys.interfaces.QueueGetStrategy;
import isc.pool.vo.PoolSocketData;
import isc.vo.IpAndContainerEquals;
import isc.vo.IpSocketDataEquals;
import isc.vo.QueueGetParams;

import java.util.List;

/**
 * 从空闲队列中取指定主机上的连接：容器名相同或未分配的优先，进入最后阶段(isEnd)后取该主机上任一连接
 */
public class QueueGetByIpAndContainer extends QueueGetStrategy {

    public QueueGetByIpAndContainer(QueueGetParams queueGetParams) {
        super(queueGetParams);
    }

    @Override
    protected PoolSocketData get(QueueGetParams queueGetParams) {
        List<PoolSocketData> queue = queueGetParams.getNormalQueue();
        if (queue == null || queueGetParams.getIp() == null) {
            return null;
        }
        // Before the end phase the probe must match host and container together; once isEnd is
        // set, the host alone is enough. The probe's equals is what List.indexOf calls.
        Object match = queueGetParams.isEnd() ? new IpSocketDataEquals(queueGetParams.getIp())
                : new IpAndContainerEquals(queueGetParams.getIp(), queueGetParams.getContainerName());
        int index = queue.indexOf(match);
        // There is no fallback here: no match, or an empty list, returns null.
        return index < 0 ? null : queue.remove(index);
    }
}
