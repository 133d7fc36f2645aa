/*
 * A pooled TCP connection to one host, built on the SocketDataAbstract base that carries the
 * streams, the timeout and the host and slot indexes. The first constructor sets the timeout and
 * resets state, and it connects at once unless isFail is true. The second constructor only records
 * the address fields and opens nothing. recover closes the old socket, resets state and
 * reconnects. isConnectionCheck adds a live test through AuthClient and stores the resulting code
 * in errCode.
 */
package isc.pool.vo;

import isc.authclt.AuthClient;
import isc.vo.abstracts.SocketDataAbstract;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PoolSocketData extends SocketDataAbstract {
    private Socket socket;
    private String containerName = "";
    private String hostIpStr = "";
    private String ip;
    private int  port;
    private boolean isConnection;
    private boolean isInit;
    private int errCode;
    private boolean isFail;
    private int ipFlag;

    /**
     * Reads the flag and clears it. Only the first constructor sets it, so it returns true just
     * once after that constructor; isConnectionCheck also clears it.
     */
    public boolean isInit() {
        boolean getInit = this.isInit;
        this.isInit = false;
        return getInit;
    }

    public PoolSocketData(int ipFlag, String hostIpStr, String ip,  int port, int timeOut, boolean isFail) {
        this.hostIpStr = hostIpStr;
        this.ipFlag = ipFlag;
        this.ip = ip;
        this.port = port;
        this.setTimeOut(timeOut);
        this.isInit = true;
        this.initVars();

        if (!isFail) {
            this.connection();
        }
    }

    private void initVars() {
        // The host index follows ipFlag. containerName and errCode are cleared so a reconnected
        // socket carries nothing over from its earlier use.
        this.host_idx = (short)this.ipFlag;
        this.slot_idx = 1;
        this.containerName = "";
        this.errCode = 0;
        this.isConnection = false;
    }

    private void connection() {
        try {
            this.socket = new Socket();
            // The same timeout bounds the connect and, through setSoTimeout, each later read. A
            // failure at any step leaves isConnection false.
            this.socket.connect(new InetSocketAddress(this.ip, this.port), (int)this.getTimeOut());
            this.socket.setSoTimeout((int)this.getTimeOut());
            // Linger enabled with zero time makes close reset the connection at once instead of
            // shutting down gracefully.
            this.socket.setSoLinger(true, 0);
            this.os = this.socket.getOutputStream();
            this.is = this.socket.getInputStream();
            this.isConnection = true;
        } catch (Throwable e) {
            this.isConnection = false;
        }

    }

    @Override
    public boolean recover() {
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                // When close fails the reference is dropped; either way, connection below creates
                // a fresh socket.
                this.socket = null;
            }
        }

        this.initVars();
        this.connection();
        return this.isConnection;
    }

    public void destroy() {
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Socket getSocket() {
        return this.socket;
    }

    public String getHostIpStr() {
        return this.hostIpStr;
    }

    public boolean isConnectionCheck() {
        // The local flag and socket state are checked first, so no test is sent on a socket that
        // never connected.
        if (!this.isConnection()) {
            return false;
        } else {
            try {
                int err = (new AuthClient()).TestServer(this);
                if (this.isInit) {
                    this.isInit = false;
                }

                // An err of 0 means the test passed, and any other code is kept for getErrCode. A
                // throwable gives false and leaves errCode as it was.
                this.setErrCode(err);
                if (err == 0) {
                    return true;
                }
            } catch (Throwable e) {
                // a failed test counts as not connected
            }

            return false;
        }
    }


    public boolean isConnection() {
        // The && short-circuits, so the socket is touched only when the flag is set, and that
        // happens only after a successful connect.
        return this.isConnection && this.socket.isConnected();
    }

    public String getIp() {
        return this.ip;
    }

    public int getIpFlag() {
        return this.ipFlag;
    }

    @Override
    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    @Override
    public int getErrCode() {
        return this.errCode;
    }

    @Override
    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    @Override
    public String getContainerName() {
        return this.containerName;
    }

    @Override
    public boolean isConnected() {
        return this.isConnection();
    }

    public boolean isFail() {
        return isFail;
    }

    public void setFail(boolean fail) {
        isFail = fail;
    }

    /**
     * Builds a record without connecting. isInit and isConnection stay false and the timeout is
     * not set, so isConnected reports false until recover runs.
     */
    public PoolSocketData(boolean isFail, String hostIpStr, String ip,  int port, int ipFlag) {
        this.isFail = isFail;
        this.hostIpStr = hostIpStr;
        this.ip = ip;
        this.port = port;
        this.ipFlag = ipFlag;
    }

    @Override
    public String toString() {
        return "PoolSocketData{" +
                "containerName='" + containerName + '\'' +
                ", hostIpStr='" + hostIpStr + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                '}';
    }
}
