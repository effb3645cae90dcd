package app.device;

/**
 * 기기 이벤트를 받기 위한 리스너 인터페이스.
 */
public interface DeviceListener {
    /**
     * 터치 입력이 있을때 호출됨
     *
     * @param x      입력받은 터치좌표 x
     * @param y      입력받은 터치좌표 y
     * @param width  터치 영역 width
     * @param height 터치 영역 height
     * @param action 터치 액션 타입
     * @param id     터치 id
     * @param count  터치 카운트
     * @return 필요시 이벤트를 소비 true 반환
     */
    boolean onTouch(float x, float y, float width, float height, int action, int id, int count);

    /**
     * 버튼 이벤트가 발생했을때 호출됨
     *
     * @param keyId    키이벤트 아이디(상,하단 버튼 등)
     * @param keyState {@link KeyState}
     * @return 필요시 이벤트를 소비 true 반환
     */
    boolean onKey(KeyId keyId, KeyState keyState);

    /**
     * 기기와의 연결상태가 변경 되었을 경우 호출됨
     *
     * @param state {@link ConnectionState}
     */
    boolean onStateChanged(ConnectionState state);
}
