/*
 * Contract for a subject that registers and removes ParamSocketData observers and notifies them.
 */
package isc.pool.socket.handle.subjects.interfaces;

import isc.vo.ParamSocketData;

public interface SocketDataSubject {
    void registerObserver(ParamSocketData paramData);
    void removeObserver(ParamSocketData paramData);
    void notifyObservers();
}
