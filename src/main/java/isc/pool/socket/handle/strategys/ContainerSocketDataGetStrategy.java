/*
 * Default strategy, also the fallback for the hello and server-random strategies: it asks the
 * inherited openSocket for a pooled connection chosen by QueueGetByContainer with the caller's
 * container name.
 */
package isc.pool.socket.handle.strategys;

import isc.pool.socket.handle.strategys.interfaces.SocketDataGetStrategy;
import isc.vo.ParamSocketData;
import isc.vo.QueueGetParams;
import isc.vo.abstracts.SocketDataAbstract;

import java.lang.reflect.Method;

/**
 * 默认策略：按容器名取一个空闲连接并打开设备
 */
public class ContainerSocketDataGetStrategy extends SocketDataGetStrategy {

    @Override
    protected SocketDataAbstract getSocketDataByParams(Method method, Object[] args, ParamSocketData paramData) {
        return openSocket(paramData, new QueueGetByContainer(new QueueGetParams().setContainerName(paramData.getContainerName())));
    }
}
