package app.device;

/**
 * Connection state passed to onStateChanged and kept by BaseDeviceController.
 */
public enum ConnectionState {
    /**
     * 기기 연결 끊어짐
     */
    CONNECTION_STATE_DISCONNECTED,
    /**
     * 블루투스 연결됨
     */
    CONNECTION_STATE_BLUETOOTH,
    /**
     * 연결 실패
     */
    CONNECTION_STATE_CONNECT_FAILED
}
