/*
 * Base for strategies that choose a pooled socket for a service call and open a device on it.
 * Subclasses implement getSocketDataByParams, and callers go through getSocketData, which turns a
 * null method or any throwable into null. openSocket is the shared helper: it takes a socket from
 * the SocketPool, either through the given queue strategy or by trying listed IPs one at a time.
 * It then hands the result to the service's openDeviceBySocketData with the container name,
 * provider, provider type and password from the parameters.
 */
package isc.pool.socket.handle.strategys.interfaces;

import isc.pool.SocketPool;
import isc.pool.socket.handle.strategys.QueueGetByIpAndContainer;
import isc.services.impl.IscServiceImpl;
import isc.vo.ParamSocketData;
import isc.vo.abstracts.SocketDataAbstract;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public abstract class SocketDataGetStrategy {
    /**
     * One service instance shared by all strategy instances; here it only opens the device on the
     * chosen socket.
     */
    protected static final IscServiceImpl TARGET = new IscServiceImpl();

    protected final SocketDataAbstract openSocket(ParamSocketData paramData, QueueGetStrategy queueGetStrategy) {
        SocketPool socketPool = SocketPool.getInstance();

        List<String> ipArr = null;
        // The IP list is ignored when the given strategy already selects by IP and container. The
        // array is copied into a new list so the removals below leave the caller's array
        // untouched.
        if (paramData.getIpList() != null && paramData.getIpList().length != 0 && !(queueGetStrategy instanceof QueueGetByIpAndContainer)) {
            ipArr = new ArrayList<String>(Arrays.asList(paramData.getIpList()));
        }

        SocketDataAbstract socketData = null;
        String ip = null;
        QueueGetByIpAndContainer paramGetStrategy = null;

        if (ipArr != null && ipArr.size() > 0) {
            // try the listed IPs in random order until one yields a socket
            do {
                // Stops once every listed IP has been tried. socketData then stays null and is
                // still passed on to openDeviceBySocketData.
                if (ipArr.size() <= 0) {
                    break;
                }
                int length = ipArr.size();

                if (length == 1) {
                    ip = ipArr.remove(0);
                } else {
                    // Picks an index in [0, length). With three IPs left it picks 0, 1 or 2, and
                    // that IP is removed so it is not tried twice.
                    int r = (new Random(System.currentTimeMillis())).nextInt(length);
                    ip = ipArr.remove(r);
                }

                // In this branch the strategy is never a QueueGetByIpAndContainer, so a new one is
                // built from the caller's params with the chosen IP set.
                paramGetStrategy = queueGetStrategy instanceof QueueGetByIpAndContainer ? (QueueGetByIpAndContainer)queueGetStrategy : new QueueGetByIpAndContainer(queueGetStrategy.getQueueGetParams().setIp(ip));
                socketData = socketPool.getSocketInfoByNormal(paramGetStrategy);
            }
            while (socketData == null);
        } else {
            socketData = socketPool.getSocketInfoByNormal(queueGetStrategy);
        }

        socketData = TARGET.openDeviceBySocketData(socketData, paramData.getContainerName(), paramData.getStrProvider(), paramData.getDwProvType(), paramData.getPasswd());
        return socketData;
    }

    public final SocketDataAbstract getSocketData(Method method, Object[] args, ParamSocketData paramData) {
        try {
            if (method == null) {
                return null;
            }
            return this.getSocketDataByParams(method, args, paramData);
        } catch (Throwable throwable) {
        }
        return null;
    }

    abstract protected SocketDataAbstract getSocketDataByParams(Method method, Object[] args, ParamSocketData paramData);

}
