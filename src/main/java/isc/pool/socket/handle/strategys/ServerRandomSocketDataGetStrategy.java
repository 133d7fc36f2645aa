/*
 * Sends a call to a connection on the host that made the server random. It finds the parameter
 * marked @ServerRandom, turns that argument's hex into bytes with TARGET.hexToByte, takes the
 * second byte as the host index and looks up that host's IP in the pool.
 */
package isc.pool.socket.handle.strategys;

import isc.pool.SocketPool;
import isc.pool.socket.handle.annotations.ServerRandom;
import isc.vo.ParamSocketData;
import isc.vo.QueueGetParams;
import isc.vo.abstracts.SocketDataAbstract;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * ServerAuth：取生成服务器随机数的主机上的连接，主机序号为@ServerRandom参数(16进制)的第2个字节；
 * 参数中没有主机序号时按默认方式取连接，由服务检查参数
 */
public class ServerRandomSocketDataGetStrategy extends ContainerSocketDataGetStrategy {

    @Override
    protected SocketDataAbstract getSocketDataByParams(Method method, Object[] args, ParamSocketData paramData) {
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof ServerRandom) {
                    byte[] serverRandom = TARGET.hexToByte((String) args[i]);
                    // Null or one-byte input falls back to the container strategy and leaves the
                    // parameter check to the service. For example, "0a03" gives the bytes 0x0a and
                    // 0x03, so the host index is 3.
                    if (serverRandom == null || serverRandom.length < 2) {
                        return super.getSocketDataByParams(method, args, paramData);
                    }
                    // Java bytes are signed, so values from 0x80 up reach getIpByIndex as negative
                    // numbers.
                    String ip = SocketPool.getInstance().getIpByIndex(serverRandom[1]);
                    return openSocket(paramData, new QueueGetByIpAndContainer(new QueueGetParams().setIp(ip).setContainerName(paramData.getContainerName())));
                }
            }
        }
        // When no parameter is marked @ServerRandom, no connection is chosen and null is returned.
        return null;
    }
}
