/*
 * Base for strategies that pick a pooled socket. Callers use getSocketInfo, which runs the
 * subclass's get with the stored QueueGetParams while locked on this class object, so lookups by
 * all strategy instances run one at a time.
 */
package isc.pool.socket.handle.strategys.interfaces;

import isc.pool.vo.PoolSocketData;
import isc.vo.QueueGetParams;

public abstract class QueueGetStrategy {
    private QueueGetParams queueGetParams;

    public QueueGetStrategy(QueueGetParams queueGetParams) {
        this.queueGetParams = queueGetParams;
    }

    public final PoolSocketData getSocketInfo() {
        synchronized (QueueGetStrategy.class) {
            return get(queueGetParams);
        }
    }

    public QueueGetParams getQueueGetParams() {
        return queueGetParams;
    }

    /**
     * Returns this so a caller can swap the params and fetch in one chained call.
     */
    public QueueGetStrategy setQueueGetParams(QueueGetParams queueGetParams) {
        this.queueGetParams = queueGetParams;
        return this;
    }

    abstract protected PoolSocketData get(QueueGetParams queueGetParams);

}
