/*
 * A single shared registry of ParamSocketData entries. Registering and removing add to and delete
 * from one list while locked on the SocketDataSubject interface class, so every use of that lock
 * waits on the others.
 */
package isc.pool.socket.handle.subjects;

import isc.pool.socket.handle.subjects.interfaces.SocketDataSubject;
import isc.vo.ParamSocketData;

import java.util.ArrayList;
import java.util.List;

public class ClientHelloSocketDataCallBackSubject implements SocketDataSubject {
    /**
     * The only instance; the private constructor keeps any other from being made.
     */
    private static final SocketDataSubject SOCKET_DATA_SUBJECT = new ClientHelloSocketDataCallBackSubject();
    private List<ParamSocketData> paramSocketDataList = new ArrayList<ParamSocketData>();

    private ClientHelloSocketDataCallBackSubject() {

    }

    public static SocketDataSubject getSocketDataSubject() {
        return SOCKET_DATA_SUBJECT;
    }

    @Override
    public void registerObserver(ParamSocketData paramData) {
        // Locking the interface class rather than this object guards the list across every caller
        // of this singleton.
        synchronized (SocketDataSubject.class) {
            this.paramSocketDataList.add(paramData);
        }
    }

    @Override
    public void removeObserver(ParamSocketData paramData) {
        synchronized (SocketDataSubject.class) {
            // Drops the first entry equal to the argument and does nothing when none matches.
            this.paramSocketDataList.remove(paramData);
        }
    }

    @Override
    public void notifyObservers() {

    }
}
