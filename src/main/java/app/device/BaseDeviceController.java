/*
 * Base for device controllers that forwards touch, key and connection-state events to a single
 * DeviceListener set through setListener. Touches and state changes reach the listener on the
 * calling thread, while keys are posted through a Handler. Connection state is static, so all
 * controllers share it.
 */
package app.device;

import android.os.Handler;

import com.torrilor.hairapp.util.AppLog;

/**
 * 기기의 연결 상태를 관리하고 DeviceListener로 콜백을 전달하는 기본 클래스
 */
public abstract class BaseDeviceController {

    private DeviceListener mListener = null;

    /**
     * Static, so setCurrentState on any controller changes what getCurrentState reports for all of
     * them; it starts as disconnected.
     */
    private static ConnectionState currentState = ConnectionState.CONNECTION_STATE_DISCONNECTED;

    public static ConnectionState getCurrentState() {
        return currentState;
    }

    /**
     * Per-instance copy of the state before the last change; it is only read for logging.
     */
    private ConnectionState previousState;

    private boolean mKeyEnable = true;

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the controller.
     */
    private Handler handler = new Handler();

    public void dispatchTouch(float x, float y, float width, float height, int action, int id, int index) {
        if (mListener != null) {
            mListener.onTouch(x, y, width, height, action, id, index);
        }
    }

    public void dispatchKey(final KeyId keyId, final KeyState keyState) {
        AppLog.d("PA", "mListener : " + mListener);
        if (mListener != null) {
            AppLog.d("PA", "mKeyEnable : " + mKeyEnable);
            // Only the camera key is dropped while keys are disabled; other keys still pass. With
            // no listener, every key is dropped before posting.
            if (!mKeyEnable && keyId == KeyId.KEY_ID_MENU_CAMERA) {
                return;
            }

            // 키 이벤트는 Handler를 통해 전달함
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is read again when the task runs, because setListener may have
                    // cleared or replaced it after posting; a replacement receives the key.
                    if (BaseDeviceController.this.mListener != null) {
                        BaseDeviceController.this.mListener.onKey(keyId, keyState);
                    }
                }
            });
        }
    }

    public void setListener(DeviceListener listener) {
        mListener = listener;
    }

    public void setCurrentState(ConnectionState state) {
        previousState = currentState;
        currentState = state;

        AppLog.d("AP", "change state to : " + currentState + ", prev : " + previousState + ", mListener : " + mListener);

        if (mListener != null) {
            mListener.onStateChanged(state);
        }
    }

}
