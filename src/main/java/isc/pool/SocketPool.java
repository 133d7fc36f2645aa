/*
 * Keeps one shared pool of TCP connections spread round-robin over the hosts listed as hostip1,
 * hostip2 … in the configuration, and hands them out and takes them back. A connection lives in
 * one of three places: the idle list, the in-use map keyed by its slot label, or the bounded fail
 * queue. getSocketInfoByNormal tries to grow the pool by one, then polls a caller-supplied
 * strategy until a checked connection appears; callBack returns it to the idle list. Two scheduled
 * tasks run in the background: one retries failed connections, and one rebuilds the whole pool
 * after a long idle spell. The rebuild sets isBlockOperation, which makes the other paths wait in
 * blockOperation. Configuration must be supplied through setConfigProperties or setConfigFilePath
 * before the first getInstance, because the constructor reads it only once.
 */
package isc.pool;

import isc.log.IscLog;
import isc.pool.socket.handle.strategys.interfaces.QueueGetStrategy;
import isc.pool.socket.handle.subjects.ClientHelloSocketDataCallBackSubject;
import isc.pool.vo.PoolSocketData;
import isc.vo.FailQueueTimerTask;
import isc.vo.IpHostStrEquals;
import isc.vo.QueueGetParams;
import isc.vo.RecoveryCheckTimerTask;
import isc.vo.abstracts.SocketDataAbstract;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>socket连接池对象</p>
 *
 */
public class SocketPool {

    /**
     * 线程池
     */
    private final ExecutorService EXECUTOR_SERVICE;
    /**
     * The single pool instance; closePool sets it back to null so a later getInstance builds a
     * fresh pool.
     */
    private static SocketPool socketPool;
    /**
     * 获取配置信息
     */
    private static Properties configProperties;

    /**
     * 当前Jar包的绝对路径
     */
    private static String nowJarFilePath;

    static {
        // Works out the directory the classes were loaded from, URL-decoded so that escaped
        // characters such as %20 become real path characters; authclt.ini is looked up there.
        try {
            // 获取当前jar包的绝对路径
            nowJarFilePath = URLDecoder.decode(
                    SocketPool.class.getProtectionDomain().getCodeSource().getLocation().getFile(), "UTF-8");
            // When running from a jar the location is the jar file itself, so its parent directory
            // is used; an exploded classes directory is kept as is.
            File file = new File(nowJarFilePath);
            if (file.isFile()) {
                nowJarFilePath = file.getParent();
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("获取Jar包当前路径失败!");
        }
    }

    /**
     * @return 返回线程池
     */
    public ExecutorService getEXECUTOR_SERVICE() {
        return EXECUTOR_SERVICE;
    }

    /**
     * <p>设置配置信息(优先初始化)</p>
     *
     * @param configProperties 参数
     */
    public static void setConfigProperties(Properties configProperties) {
        // A null argument is ignored and any earlier configuration is kept; this only takes effect
        // if called before the pool is first built.
        if (configProperties != null) {
            SocketPool.configProperties = configProperties;
        }
    }

    /**
     * @return 获取SocketPool实例
     */
    public synchronized static SocketPool getInstance() {
        // Any failure in the constructor (missing file, no hostip1, no reachable server) yields
        // null and leaves the field unset, so the next call tries to build the pool again.
        if (socketPool == null) {
            try {
                socketPool = new SocketPool();
            } catch (Throwable throwable) {
                return null;
            }
        }
        return socketPool;
    }

    /**
     * <p>连接失败的IP集合</p>
     */
    private Set<String> failIps = Collections.synchronizedSet(new HashSet<String>());

    /**
     * <p>服务器IP列表</p>
     */
    private List<String> ipList;

    /**
     * <p>启动检测异常Socket线程</p>
     */
    private final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(2);

    /**
     * 最大连接数
     */
    private int maxSockets;
    /**
     * 最小连接数
     */
    private int minSockets;
    /**
     * 连接端口
     */
    private int port;
    /**
     * 默认获取连接超时时间为30秒
     */
    private int timeOut;
    /** IP长度 */
    private int ipLen;
    /**
     * 连接池实际数量(累加累减)
     */
    private int nowPoolTotal = 0;
    /**
     * 各个线程检测睡眠时间
     */
    private long sleepTime;
    /**
     * 本机唯一连接标识符
     */
    private final String strContainer;
    /**
     * 循环寻找个数
     */
    private long getSocketDataNums;
    /**
     * 循环寻找间隔时间
     */
    private final long getSocketDataSpaced = 1;
    /**
     * 恢复连接池的最大间隔
     */
    private long recoveryWaitTime;
    /**
     * 当前恢复等待时间
     */
    private long recoveryNowWaitTime;

    /** 是否进行阻塞 */
    private volatile boolean isBlockOperation = false;

    /**
     * 实例化对象
     */
    private SocketPool() {
        // Without preset configuration, authclt.ini in the code-source directory is read as UTF-8;
        // if it is missing or unreadable the constructor throws.
        if (configProperties == null) {
            /* 读取配置文件 */
            File propertiesFile = new File(nowJarFilePath, "authclt.ini");
            if (!propertiesFile.exists() || !propertiesFile.isFile()) {
                throw new RuntimeException("获取配置文件信息失败, " +
                        "配置文件读取位置 ===> " +
                        propertiesFile.getAbsolutePath());
            }

            configProperties = new Properties();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(propertiesFile), "utf-8"))) {
                configProperties.load(reader);
            } catch (IOException e) {
                throw new RuntimeException("获取配置文件信息失败, " +
                        "配置文件读取位置 ===> " +
                        propertiesFile.getAbsolutePath());
            }
        }

        try {
            // Per-host maximum: the default is 200 when the key is absent, but 10 when the value
            // does not parse or is zero or negative.
            this.maxSockets = Integer.parseInt(configProperties.getProperty("maxSockets", "200"));
        } catch (Throwable throwable) {
            this.maxSockets = 10;
        }
        if (this.maxSockets <= 0) {
            this.maxSockets = 10;
        }

        try {
            // No lower bound is applied here; a zero or negative minimum creates no initial
            // connections, so the emptiness check below throws.
            this.minSockets = Integer.parseInt(configProperties.getProperty("minSockets", "20"));
        } catch (Throwable throwable) {
            this.minSockets = 5;
        }

        try {
            this.port = Integer.parseInt(configProperties.getProperty("port", "7001"));
        } catch (Throwable throwable) {
            this.port = 7001;
        }

        try {
            this.timeOut = Integer.parseInt(configProperties.getProperty("timeOut", "30"));
        } catch (Throwable throwable) {
            this.timeOut = 30;
        }
        // Seconds become milliseconds here, e.g. 30 becomes 30000; recoveryWaitTime and sleepTime
        // below are converted the same way.
        this.timeOut *= 1000;

        try {
            this.recoveryWaitTime = Integer.parseInt(configProperties.getProperty("recoveryWaitTime", "300"));
        } catch (Throwable throwable) {
            this.recoveryWaitTime = 300;
        }
        this.recoveryWaitTime *= 1000;

        try {
            this.sleepTime = Long.parseLong(configProperties.getProperty("sleepTime", "10"));
        } catch (Throwable throwable) {
            this.sleepTime = 10;
        }
        this.sleepTime *= 1000;

        // Left null when the key is absent.
        this.strContainer = configProperties.getProperty("strContainer");

        long getSocketTimeOut;
        try {
            getSocketTimeOut = Long.parseLong(configProperties.getProperty("getSocketTimeOut", "20"));
        } catch (Throwable throwable) {
            getSocketTimeOut = 20;
        }
        getSocketTimeOut *= 1000;
        // The sign is dropped, so -20 acts like 20, i.e. 20000 ms.
        getSocketTimeOut = Math.abs(getSocketTimeOut);

        // Number of polling rounds in getSocketData: timeout in ms divided by the 1 ms spacing, so
        // 20 seconds gives 20000 rounds, each ending in a 1 ms sleep.
        double nums = (getSocketTimeOut / (getSocketDataSpaced * 1.0));
        this.getSocketDataNums = (long) Math.ceil(nums);

        List<String> hostIps = new ArrayList<String>();
        // Keys are read from hostip1 upward and reading stops at the first missing number, so with
        // hostip1, hostip2 and hostip4 only two hosts are used.
        int i = 1;
        String hostIp;
        while (true) {
            hostIp = configProperties.getProperty("hostip" + i);
            if (hostIp == null) {
                break;
            }
            hostIps.add(hostIp);
            i++;
        }

        if (hostIps.size() <= 0) {
            throw new RuntimeException("未从配置文件中获取到IP地址,请检查IP地址");
        }

        this.ipList = hostIps;
        this.ipLen = hostIps.size();

        // Limits are per host: 3 hosts with max 200 and min 20 give a pool of 600 and an initial
        // fill of 60; the minimum is then capped at the maximum.
        this.maxSockets = this.ipLen * this.maxSockets;
        this.minSockets = this.ipLen * this.minSockets;

        if (this.minSockets > this.maxSockets) {
            this.minSockets = this.maxSockets;
        }

        this.normalSocketQueue = Collections.synchronizedList(new ArrayList<PoolSocketData>());
        // The fail queue holds at most maxSockets entries; add on a full queue throws, which
        // addFailQueue catches by destroying the connection.
        this.failSocketQueue = new LinkedBlockingQueue<PoolSocketData>(this.maxSockets);
        this.startSockets = new ConcurrentHashMap<String, PoolSocketData>();

        //初始化连接池
        for (i = 0; i < this.minSockets; i++) {
            // Passing ipLen means an initial connection whose check fails is not retried on
            // another host; the failed slot still counts toward the total.
            addSocket(ipLen);
        }

        // Only connections that passed their check land in the idle list, so if none did the pool
        // refuses to start and getInstance returns null.
        if (this.normalSocketQueue.size() <= 0) {
            clearQueue(this.failSocketQueue);
            throw new RuntimeException("SocketPool初始化失败, 与服务器端建立连接失败");
        }

        // Executor offered to callers through getEXECUTOR_SERVICE: 2 core and 100 maximum threads,
        // a queue of maxSockets tasks, and when saturated the submitting thread runs the task
        // itself.
        this.EXECUTOR_SERVICE = new ThreadPoolExecutor(2, 100,
                0L, TimeUnit.MINUTES,
                new ArrayBlockingQueue<Runnable>(this.maxSockets),
                new ThreadPoolExecutor.CallerRunsPolicy());

        //开启检测线程
        startCheckThread();

        //开启恢复等待线程
        startRecoveryCheckThread();
    }

    /**
     * 添加阻塞操作
     */
    private void blockOperation() {
        // Spins in 500 ms sleeps while checkRecoverQueue rebuilds the pool; an interrupt is only
        // printed and the wait goes on.
        while (this.isBlockOperation) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * <p>返回主机标识</p>
     *
     * @return 限定返回
     */
    public String getStrContainer() {
        return strContainer;
    }

    /**
     * <p>检测连接池实时累加当前连接池中的Socket数量</p>
     *
     * @return 新连接的编号与IP, 连接池已满时返回null
     */
    private String[] checkTotal() {
        try {
            LOCK.lock();

            //开始阻塞操作
            blockOperation();

            // The counter can be left negative by rmTotal, so it is clamped before use.
            if (this.nowPoolTotal < 0) {
                this.nowPoolTotal = 0;
            }

            //超出最大范围限定
            if (this.nowPoolTotal >= this.maxSockets) {
                return null;
            }

            // Slot number n gives the label "hostip"+n and host n modulo ipLen, e.g. with 3 hosts
            // a total of 4 gives "hostip4" on ipList[1]; labels count from 0 and are slot names,
            // not configuration keys.
            String hostIpStr = "hostip" + this.nowPoolTotal;
            String ip = this.ipList.get(nowPoolTotal % this.ipLen);
            String[] result = {hostIpStr, ip};

            ++this.nowPoolTotal;

            return result;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * 减一
     *
     * @return 获取编号
     */
    private String[] rmTotal() {
        try {
            LOCK.lock();

            // Decrements first and describes the slot just released; once the counter drops below
            // zero it returns null and the counter stays negative until checkTotal clamps it.
            --this.nowPoolTotal;

            if (this.nowPoolTotal < 0) {
                return null;
            }

            String hostStr = "hostip" + this.nowPoolTotal;
            String ip = this.ipList.get(nowPoolTotal % this.ipLen);
            String[] result = {hostStr, ip};

            IscLog.iscLog.debug("删除IP ==> " + Arrays.toString(result));

            return result;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * 计数锁
     */
    private static final ReentrantLock LOCK = new ReentrantLock();

    /**
     * <p>连接池对象锁实例</p>
     */
    private static final ReentrantLock INSERT_LOCK = new ReentrantLock();

    /**
     * 读取锁
     */
    private static final ReentrantLock READ_LOCK = new ReentrantLock();

    /**
     * <p>增加一个连接</p>
     *
     * @param len net服务器循环遍历队列
     * @return 增加连接是否成功
     */
    private boolean addSocket(int len) {
        //检查问题
        String[] result = checkTotal();
        // Null from checkTotal means the counter already reached maxSockets.
        if (result == null) {
            return false;
        }
        String hostIpStr, ip;
        hostIpStr = result[0];
        ip = result[1];

        int ipFlag = this.ipList.indexOf(ip);
        if (ipFlag < 0) {
            return false;
        }

        // The last argument tells the new connection whether its host has failed before.
        PoolSocketData socketData = new PoolSocketData(
                ipFlag, hostIpStr, ip, this.port, this.timeOut,
                this.failIps.contains(ip));

        //判断是否连接成功
        if (!socketData.isConnection()) {
            //连接失败，放入失败队列中
            IscLog.iscLog.pool("新增连接失败 ==> " + socketData);
            // A connection that could not be opened goes to the fail queue for background recovery
            // and its host is marked failed; no other host is tried.
            addFailQueue(socketData);
            this.failIps.add(ip);
            return false;
        }

        //判断心跳连接是否成功
        if (socketData.isConnectionCheck()) {
            //使用锁插入
            try {
                // INSERT_LOCK serialises insertions into the idle list with other addSocket calls.
                INSERT_LOCK.lock();
                //开始阻塞
                blockOperation();
                //插入集合
                return this.normalSocketQueue.add(socketData);

            } finally {
                INSERT_LOCK.unlock();
            }
        }

        IscLog.iscLog.pool("新增连接失败(可以连上,但发测试包不正确) ==> " + socketData);
        this.failIps.add(ip);
        addFailQueue(socketData);

        // A connection that opens but fails its check triggers a retry, which takes the next slot
        // and so usually the next host; from len 0 this allows ipLen+1 attempts, e.g. 3 attempts
        // with 2 hosts.
        if (++len > this.ipLen) {
            return false;
        } else {
            return addSocket(len);
        }
    }

    /**
     * <p>增加一个连接</p>
     *
     * @return 增加连接是否成功
     */
    private boolean addSocket() {
        // Starting at 0 gives the full round of retries described above.
        return addSocket(0);
    }

    /**
     * <p>获取连接实体Socket</p>
     *
     * @return socket连接对象
     */
    private PoolSocketData getSocketData(QueueGetStrategy queueGetStrategy) {
        // A request pinned to a host that is not configured gets null at once.
        if (queueGetStrategy.getQueueGetParams().getIp() != null) {
            if (!this.ipList.contains(queueGetStrategy.getQueueGetParams().getIp())) {
                return null;
            }
        }

        //连接池是否关闭
        if (this.isStop) {
            throw new RuntimeException("连接池已经关闭，无法使用!");
        }

        //阻塞操作
        blockOperation();

        /*

            连接池中容量未超过最大容量时, 先尝试增加一个连接,
            再从连接池中获取可用的连接对象

         */

        try {
            READ_LOCK.lock();

            // Every request first tries to grow the pool by one connection; checkTotal refuses
            // once the slot counter reaches maxSockets, so growth stops there.
            if (this.normalSocketQueue.size() <= this.maxSockets) {
                //开始阻塞
                blockOperation();

                //增加一个Socket (存在添加失败的情况, 而连接池中存在可用连接的情况)
                addSocket();
            }
        } finally {
            READ_LOCK.unlock();
        }

        PoolSocketData socketData = null;
        //循环判断个数
        for (int i = 0; i < this.getSocketDataNums; i++) {
            //开始阻塞操作
            blockOperation();

            // After 20% of the rounds the strategy is told it is in the final phase, e.g. with
            // 20000 rounds from round 4001 on.
            if (i > (this.getSocketDataNums * 0.2)) {
                queueGetStrategy.getQueueGetParams().setEnd(true);
            }
            //获取数据池队列信息
            socketData = queueGetStrategy.getSocketInfo();
            if (socketData != null) {
                // Abandoned entries are destroyed, and the counter is stepped back so they do not
                // use up a round.
                if (socketData.isFail()) {
                    socketData.destroy();
                    --i;
                    continue;
                } else if (socketData.isConnectionCheck()) {
                    //开始阻塞
                    blockOperation();
                    //加入使用集合
                    this.startSockets.put(socketData.getHostIpStr(), socketData);
                    return socketData;
                } else {
                    //开始阻塞
                    blockOperation();
                    // An entry that fails its check goes to the fail queue instead of being handed
                    // out.
                    addFailQueue(socketData);
                }
            }
            try {
                //通知进行检测查询
                ClientHelloSocketDataCallBackSubject.getSocketDataSubject().notifyObservers();
                Thread.sleep(getSocketDataSpaced);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // When every round ends without a checked connection, there is none to hand out: the last
        // entry seen, if any, already waits in the fail queue.
        return null;
    }

    /**
     * <p>获取连接池中可以使用的socket连接</p>
     *
     * @return 返回连接池返回
     */
    public SocketDataAbstract getSocketInfoByNormal(QueueGetStrategy queueGetStrategy) {
        // A null strategy yields null; a strategy without parameters gets a fresh parameter
        // object.
        if (queueGetStrategy == null) {
            return null;
        }

        if (queueGetStrategy.getQueueGetParams() == null) {
            //创建新的对象
            queueGetStrategy.setQueueGetParams(new QueueGetParams());
        }
        // The strategy is given the live idle list, which is what it draws connections from.
        queueGetStrategy.getQueueGetParams().setNormalQueue(this.normalSocketQueue);
        return getSocketData(queueGetStrategy);
    }

    /**
     * <p>当前可用连接数<br/>此集合中没有使用的Socket单例, 当前可用的Socket连接对象</p>
     */
    private List<PoolSocketData> normalSocketQueue;

    /**
     * <p>回调方法</p>
     *
     * @param socketData 回调的socket对象
     */
    public void callBack(SocketDataAbstract socketData) {
        // Only connections created by this pool are accepted; anything else is ignored.
        if (!(socketData instanceof PoolSocketData)) {
            return;
        }

        // The class lock is shared with closePool, whose graceful wait releases it so returns can
        // still get through.
        synchronized (SocketPool.class) {
            PoolSocketData poolSocketData = (PoolSocketData) socketData;

            // A failed connection is removed from use and destroyed instead of being queued; the
            // slot counter is not lowered here.
            if (poolSocketData.isFail()) {
                //失败的Socket连接
                this.startSockets.remove(poolSocketData.getHostIpStr());
                poolSocketData.destroy();
            } else {
                //开始阻塞
                blockOperation();
                // Only a connection still registered as in use is put back, so a second return of
                // the same object is ignored and cannot enter the idle list twice.
                if (this.startSockets.containsKey(poolSocketData.getHostIpStr())) {
                    //开始阻塞
                    blockOperation();
                    this.startSockets.remove(poolSocketData.getHostIpStr());
                    setNormalQueue(poolSocketData);
                }
            }
        }
    }

    /**
     * <p>存放会话错误集合(如需检测连接队列,通过此队列进行检测)</p>
     */
    private LinkedBlockingQueue<PoolSocketData> failSocketQueue;

    /**
     * <p>正在使用的Socket连接的保留集合</p>
     */
    private ConcurrentHashMap<String, PoolSocketData> startSockets;

    /**
     * <p>当会话错误时, 将失败的Socket连接放入失败队列中, 等待后续清理</p>
     *
     * @param socketData 失败的对象
     */
    private void addFailQueue(PoolSocketData socketData) {
        try {
            //开始阻塞
            blockOperation();
            //如果不包含此对象
            if (!this.failSocketQueue.contains(new IpHostStrEquals(socketData.getHostIpStr()))) {
                this.failSocketQueue.add(socketData);
            }
        } catch (Throwable throwable) {
            // Reached when the bounded queue is full, among other failures; the connection is
            // destroyed instead of being kept.
            socketData.destroy();
        }
    }

    /**
     * <p>添加一个对象Socket至连接池中</p>
     *
     * @param socketData 连接池对象
     */
    private void setNormalQueue(PoolSocketData socketData) {
        //开始阻塞
        blockOperation();
        this.normalSocketQueue.add(socketData);
    }

    /**
     * <p>连接池等待关闭</p>
     */
    public synchronized void shutdown(boolean isNow) {
        // 开始阻塞
        blockOperation();
        // Waits out a running rebuild before closing; isNow chooses between closing in-use sockets
        // at once and waiting for their return.
        closePool(isNow);
    }

    /** 清空集合 */
    private void clearList(List<PoolSocketData> list) {
        // Removing from the back keeps the remaining indexes valid while the list shrinks.
        for (int i = list.size() - 1; i >= 0; i--) {
            PoolSocketData socketData = list.remove(i);
            socketData.destroy();
        }
    }

    /**
     * <p>关闭连接池</p>
     *
     * @param isNow 是否立即停止
     */
    private void closePool(boolean isNow) {
        // Set before taking the lock so getSocketData rejects new requests while the pool drains.
        this.isStop = true;

        synchronized (SocketPool.class) {
            if (isNow) {
                IscLog.iscLog.pool("SocketPool强行结束，现在连接池 应有 " +
                        this.nowPoolTotal +
                        " 条Socket连接");

                IscLog.iscLog.pool("正常池 ===> " + this.normalSocketQueue.size());
                IscLog.iscLog.pool("异常池 ===> " + this.failSocketQueue.size());
                IscLog.iscLog.pool("正在进行中 ===> " + this.startSockets.size());
                //清空正在连接对象
                clearStartSockets();
                //清空
                clearList(this.normalSocketQueue);
                clearQueue(this.failSocketQueue);
            } else {
                // A graceful close waits, checking once a second, until every in-use connection
                // has come back through callBack. The wait lets go of the class lock that callBack
                // takes.
                while (this.startSockets.size() != 0) {
                    try {
                        SocketPool.class.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                IscLog.iscLog.pool("SocketPool缓和关闭, 当前池中应有连接 ===> " + this.nowPoolTotal);
                IscLog.iscLog.pool("正常池 ===> " + this.normalSocketQueue.size());
                IscLog.iscLog.pool("异常池 ===> " + this.failSocketQueue.size());
                IscLog.iscLog.pool("正在进行中 ===> " + this.startSockets.size());

                //清空
                clearList(this.normalSocketQueue);
                clearQueue(this.failSocketQueue);
            }

            //关闭定时器
            this.timer.shutdownNow();
            this.EXECUTOR_SERVICE.shutdownNow();
            this.normalSocketQueue = null;
            this.startSockets = null;
            this.failSocketQueue = null;
            socketPool = null;
            configProperties = null;
        }
    }

    /**
     * <p>关闭在使用的Socket连接<br/>用于关闭连接池时使用</p>
     */
    private void clearStartSockets() {
        synchronized (SocketPool.class) {
            // Closes each in-use entry's raw socket, skipping entries with no socket, and prints
            // any close error.
            for (Map.Entry<String, PoolSocketData> socketInfoEntry : this.startSockets.entrySet()) {
                Socket socket = socketInfoEntry.getValue().getSocket();
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 当前连接池是否停止
     */
    private volatile boolean isStop;

    /**
     * <p>开启检查线程</p>
     */
    private void startCheckThread() {
        // The fail-queue check first runs after 1 second, then sleepTime after each run ends;
        // errors are swallowed so the task keeps being scheduled.
        timer.scheduleWithFixedDelay(new FailQueueTimerTask(new Runnable() {
            @Override
            public void run() {
                try {
                    checkFailedQueue();
                } catch (Throwable ignored) {
                }
            }
        }), 1000, this.sleepTime, TimeUnit.MILLISECONDS);
    }

    /**
     * <p>开启回收之前检查线程</p>
     */
    private void startRecoveryCheckThread() {
        /* 空闲连接回收 */
        timer.scheduleWithFixedDelay(new RecoveryCheckTimerTask(new Runnable() {
            // The idle check first runs after one sleepTime and logs the sizes of all three
            // collections each time.
            @Override
            public void run() {
                try {
                    IscLog.iscLog.pool("空闲列表 ==> " + normalSocketQueue.size() +
                            " || 异常队列 ===> " + failSocketQueue.size() +
                            " || 正在进行中的队列 ===> " + startSockets.size() +
                            " || 总数量 ===> " + nowPoolTotal);
                    //回收等待
                    checkRecoverQueue();
                } catch (Throwable ignored) {
                }
            }
        }), this.sleepTime, this.sleepTime, TimeUnit.MILLISECONDS);
    }

    /**
     * <p>回收之前对回收对象进行检测</p>
     */
    private void checkRecoverQueue() {
        //进行五次回收检测
        for (int i = 0; i < 5; i++) {
            // Five samples 10 ms apart; if in-use exceeds the minimum, or idle is at or below the
            // minimum while not equal to the slot total, the pool counts as busy and the idle
            // timer restarts.
            if (this.startSockets.size() > this.minSockets) {
                this.recoveryNowWaitTime = 0;
                return;
            }
            int normalSize = this.normalSocketQueue.size();
            if (normalSize <= this.minSockets &&
                    normalSize != this.nowPoolTotal) {
                this.recoveryNowWaitTime = 0;
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }

        // Idle time grows by sleepTime per quiet run, e.g. with 10 s ticks and a 300 s limit the
        // rebuild happens on the 30th quiet run in a row.
        this.recoveryNowWaitTime += this.sleepTime;
        if (this.recoveryNowWaitTime < this.recoveryWaitTime) {
            return;
        }

        // Rebuild: the flag makes other threads wait in blockOperation while all three collections
        // are emptied and the slot counter is reset.
        System.out.println("回落开始!!!!");

        try {
            this.isBlockOperation = true;

            if (this.ipList.size() == 0) {
                return;
            }

            this.nowPoolTotal = 0;

            //清空队列
            int size = this.normalSocketQueue.size();
            for (int i = 0; i < size; i++) {
                try {
                    this.normalSocketQueue.remove(0).destroy();
                } catch (Throwable ignored) {
                }
            }
            size = this.failSocketQueue.size();
            for (int i = 0; i < size; i++) {
                try {
                    this.failSocketQueue.poll().destroy();
                } catch (Throwable ignored) {
                }
            }

            //销毁正在使用的
            PoolSocketData poolSocketData;
            try {
                Iterator<PoolSocketData> iterator = this.startSockets.values().iterator();
                // The loop ends when next() throws at the end of the values; the surrounding catch
                // swallows that exception.
                while ((poolSocketData = iterator.next()) != null) {
                    poolSocketData.destroy();
                }
            } catch (Throwable ignored) {
            }

            this.recoveryNowWaitTime = 0;
        } finally {
            // The flag must be cleared before refilling, because addSocket itself calls
            // blockOperation and would otherwise wait forever.
            this.isBlockOperation = false;
        }

        //开始初始化连接
        for (int i = 0; i < this.minSockets; i++) {
            // Refills to the minimum; each addSocket may retry on other hosts.
            addSocket();
        }
    }

    /**
     * <p>线程进行检测失败队列<br/>
     * <b>同一IP在本轮检测中恢复失败后,<br/>
     * 此ip的其余连接不再尝试恢复</b>
     * </p>
     */
    private void checkFailedQueue() {
        IscLog.iscLog.debug("进行垃圾池检测 ==> 垃圾 => " + failSocketQueue.size() +
                " || 正常 => " + normalSocketQueue.size() +
                " || 在用 => " + startSockets.size());
        //开始阻塞
        blockOperation();

        //本轮检测中恢复失败的IP
        Set<String> noRecoverIps = new HashSet<String>();
        //拿出存在的对象
        int queueSize = failSocketQueue.size();
        // Only entries present at the start are processed, so entries put back during this pass
        // wait for the next run.
        if (queueSize <= 0) {
            return;
        }

        PoolSocketData socketData;
        //循环检查
        for (int i = 0; i < queueSize; i++) {
            //拿出头部第一个元素
            assert failSocketQueue != null;
            socketData = failSocketQueue.poll();
            assert socketData != null;

            //开始阻塞
            blockOperation();

            //判断对象是否是被抛弃的对象
            if (socketData.isFail()) {
                IscLog.iscLog.debug("socketData ==> " + socketData + " 已经被抛弃, 将要销毁");
                //是被抛弃对象,直接丢弃
                socketData.destroy();
            } else {
                //开始阻塞
                blockOperation();

                // After one failed recovery for a host, its other entries skip recover this pass
                // and go straight back to the queue.
                if (!noRecoverIps.contains(socketData.getIp()) &&
                        //断联恢复程序
                        socketData.recover()
                ) {
                    //将IP从失败IP集合中移除
                    failIps.remove(socketData.getIp());

                    //放入正常队列
                    IscLog.iscLog.debug("socketData ==> " + socketData + " 恢复成功, 进入正确队列");
                    // Null checks guard against closePool having cleared the collections while
                    // this task ran.
                    if (this.normalSocketQueue != null) {
                        setNormalQueue(socketData);
                    }
                } else {
                    //丢弃
                    noRecoverIps.add(socketData.getIp());
                    IscLog.iscLog.debug("socketData ==> " + socketData + " 恢复失败, 进入垃圾");
                    if (this.failSocketQueue != null) {
                        //放入垃圾问题桶
                        this.failSocketQueue.add(socketData);
                    }
                }
            }

        }

    }

    /**
     * <p>清空队列方法</p>
     *
     * @param queue 清空的队列
     */
    private void clearQueue(LinkedBlockingQueue<PoolSocketData> queue) {
        // Closes the sockets of the entries polled off the queue, then starts over while entries
        // remain, so ones added meanwhile are also closed.
        int size = queue.size();
        for (int i = 0; i < size; i++) {
            PoolSocketData socketData = queue.poll();
            if (socketData == null) {
                continue;
            } else {
                Socket socket = socketData.getSocket();
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (queue.size() > 0) {
            clearQueue(queue);
        }
    }

    /**
     * <p>设置配置文件路径</p>
     *
     * @param strConfigFilePath 配置文件路径
     * @throws IOException 文件路径可能为文件目录不存在异常
     */
    public static void setConfigFilePath(String strConfigFilePath) throws IOException {
        // Alternative loader: Properties.load on a raw stream reads ISO-8859-1, unlike the UTF-8
        // reader in the constructor; it must run before the pool is built.
        File file = new File(strConfigFilePath);
        if (file.exists() && file.isFile()) {
            configProperties = new Properties();
            try (FileInputStream in = new FileInputStream(file)) {
                configProperties.load(in);
            }
        } else {
            throw new FileNotFoundException("未找到指定的配置文件");
        }
    }

    /**
     * 包编号
     */
    private static int packNum;

    /**
     * <p>包编号一加方法</p>
     *
     * @return 获取编号
     */
    public synchronized static int getPackNum() {
        // The synchronized increment gives each caller a distinct number starting at 1; past
        // Integer.MAX_VALUE it wraps to negative.
        return ++packNum;
    }

    /**
     * 获取IP
     *
     * @param strIp 获取ip地址
     * @return 获取连接池地址对象
     */
    public int getIpIndex(String strIp) {
        // Returns -1 for a host that is not configured.
        return this.ipList.indexOf(strIp);
    }

    /** 获取IP */
    public String getIpByIndex(int flag) {
        // Throws IndexOutOfBoundsException for a position outside the configured host list.
        return this.ipList.get(flag);
    }

}
