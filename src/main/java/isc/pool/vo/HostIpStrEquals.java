/*
 * Matches a PoolSocketData by host IP string.
 */
package isc.pool.vo;

public class HostIpStrEquals {
    private String hostIp;

    public HostIpStrEquals(String hostIp) {
        this.hostIp = hostIp;
    }

    @Override
    public boolean equals(Object obj) {
        // Anything that is not a PoolSocketData is unequal, and that includes null.
        if (!(obj instanceof PoolSocketData)) {
            return false;
        }

        // Compares the stored string with the socket's getHostIpStr.
        if (this.hostIp.equals(((PoolSocketData)obj).getHostIpStr())) {
            return true;
        }
        return false;
    }

}
