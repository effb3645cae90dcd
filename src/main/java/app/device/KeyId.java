package app.device;

/**
 * Buttons reported through onKey; the camera key can be suppressed.
 */
public enum KeyId {
    /**
     * 메뉴 키 업(UP)
     */
    KEY_ID_MENU_UP,
    /**
     * 메뉴 키 다운(DOWN)
     */
    KEY_ID_MENU_DOWN,
    /**
     * 카메라 키
     */
    KEY_ID_MENU_CAMERA,
    /**
     * 모드 키
     */
    KEY_ID_MENU_MODE
}
