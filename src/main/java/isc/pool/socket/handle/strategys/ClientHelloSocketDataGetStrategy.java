/*
 * Gets a connection the default container way, parks it on the ParamSocketData for the ClientAuth
 * that follows, and registers that object with the callback subject.
 */
package isc.pool.socket.handle.strategys;

import isc.pool.SocketPool;
import isc.pool.socket.handle.subjects.ClientHelloSocketDataCallBackSubject;
import isc.vo.ParamSocketData;
import isc.vo.abstracts.SocketDataAbstract;

import java.lang.reflect.Method;

/**
 * ClientHello：按默认方式取连接，并把它保留给随后的ClientAuth(超时后归还连接池)；
 * 同一对象上未完成的ClientHello所保留的连接先归还连接池
 */
public class ClientHelloSocketDataGetStrategy extends ContainerSocketDataGetStrategy {

    @Override
    protected SocketDataAbstract getSocketDataByParams(Method method, Object[] args, ParamSocketData paramData) {
        // A second hello before any auth would otherwise leave the first reserved connection
        // stranded, so that connection goes back to the pool before a new one is taken.
        SocketDataAbstract pending = paramData.stopClientHello();
        ClientHelloSocketDataCallBackSubject.getSocketDataSubject().removeObserver(paramData);
        if (pending != null) {
            SocketPool.getInstance().callBack(pending);
        }
        SocketDataAbstract socketData = super.getSocketDataByParams(method, args, paramData);
        paramData.startClientHello(socketData);
        ClientHelloSocketDataCallBackSubject.getSocketDataSubject().registerObserver(paramData);
        return socketData;
    }
}
