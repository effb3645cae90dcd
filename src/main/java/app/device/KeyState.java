package app.device;

/**
 * Phase of a button press, passed to onKey with its KeyId.
 */
public enum KeyState {
    /**
     * 키 눌림 상태(DOWN)
     */
    KEY_STATE_DOWN,
    /**
     * 키 유지 상태
     */
    KEY_STATE_HOLD,
    /**
     * 키 떨어짐 상태
     */
    KEY_STATE_UP;

}
