package isc.pool.socket.handle.strategys;

import isc.pool.SocketPool;
import isc.pool.socket.handle.annotations.ServerRandom;
import isc.pool.socket.handle.strategys.interfaces.SocketDataGetStrategy;
import isc.vo.ParamSocketData;
import isc.vo.QueueGetParams;
import isc.vo.abstracts.SocketDataAbstract;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * ServerAuth：取生成服务器随机数的主机上的连接，主机序号为@ServerRandom参数(16进制)的第2个字节
 */
public class ServerRandomSocketDataGetStrategy extends SocketDataGetStrategy {

    @Override
    protected SocketDataAbstract getSocketDataByParams(Method method, Object[] args, ParamSocketData paramData) {
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof ServerRandom) {
                    int hostIndex = TARGET.hexToByte((String) args[i])[1];
                    String ip = SocketPool.getInstance().getIpByIndex(hostIndex);
                    return openSocket(paramData, new QueueGetByIpAndContainer(new QueueGetParams().setIp(ip).setContainerName(paramData.getContainerName())));
                }
            }
        }
        return null;
    }
}
