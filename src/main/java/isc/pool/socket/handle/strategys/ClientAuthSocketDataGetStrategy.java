/*
 * Gives back the connection that an earlier ClientHello reserved on the same ParamSocketData, and
 * takes that object off the callback subject so the subject no longer tracks it.
 */
package isc.pool.socket.handle.strategys;

import isc.pool.socket.handle.strategys.interfaces.SocketDataGetStrategy;
import isc.pool.socket.handle.subjects.ClientHelloSocketDataCallBackSubject;
import isc.vo.ParamSocketData;
import isc.vo.abstracts.SocketDataAbstract;

import java.lang.reflect.Method;

/**
 * ClientAuth：取回ClientHello保留的连接
 */
public class ClientAuthSocketDataGetStrategy extends SocketDataGetStrategy {

    @Override
    protected SocketDataAbstract getSocketDataByParams(Method method, Object[] args, ParamSocketData paramData) {
        SocketDataAbstract socketData = paramData.stopClientHello();
        ClientHelloSocketDataCallBackSubject.getSocketDataSubject().removeObserver(paramData);
        return socketData;
    }
}
