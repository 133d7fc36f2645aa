/*
 * Selection step for the container strategy; it removes the entry it picks from the list it reads.
 */
package isc.pool.socket.handle.strategys;

import isc.pool.socket.handle.strategys.interfaces.QueueGetStrategy;
import isc.pool.vo.PoolSocketData;
import isc.vo.ContainerDataEquals;
import isc.vo.QueueGetParams;

import java.util.List;

/**
 * 从空闲队列中取容器名相同的连接，没有时取任一空闲连接
 */
public class QueueGetByContainer extends QueueGetStrategy {

    public QueueGetByContainer(QueueGetParams queueGetParams) {
        super(queueGetParams);
    }

    @Override
    protected PoolSocketData get(QueueGetParams queueGetParams) {
        List<PoolSocketData> queue = queueGetParams.getNormalQueue();
        // A null or empty queue yields null instead of letting remove(0) throw.
        if (queue == null || queue.isEmpty()) {
            return null;
        }
        // indexOf calls equals on the probe, so ContainerDataEquals decides the match; -1 means no
        // match, and then the head of the queue (index 0) is taken.
        int index = queue.indexOf(new ContainerDataEquals(queueGetParams.getContainerName()));
        return queue.remove(index < 0 ? 0 : index);
    }
}
