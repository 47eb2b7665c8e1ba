package app.settings;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

/**
 * 화면 회전 및 회전 위치 설정 패널
 */
public class RotationPanel extends BaseSettingsView {

    /** 화면 회전 설정 변경 및 거울 반전 이벤트를 전달하는 리스너 */
    public static abstract class RotationListener extends Host {
        /**
         * Fires after every rotation change, including a reset, once the new degree has been
         * saved.
         */
        public abstract void onRotationChanged();
        /**
         * Optional hooks; by default, mirror changes are ignored.
         */
        public void onMirrorVerticalChanged() { }
        public void onMirrorHorizontalChanged() { }
    }

    private final RotationListener listener;

    public RotationPanel(AppCompatActivity settingsActivity, boolean isLandscape, ViewGroup container, RotationListener listener) {
        super(settingsActivity, isLandscape, container, listener);
        this.listener = listener;
        bindListeners(settingsActivity);
    }

    /**
     * Empty on purpose; the panel shows no rotation state, so the refresh() calls after each
     * action do nothing here.
     */
    @Override
    public void refresh(final AppCompatActivity settingsActivity) {
    }

    /**
     * 좌우 반전 상태를 토글하고 저장합니다.
     */
    public void toggleMirrorH(final AppCompatActivity settingsActivity) {
        try {
            // Flips the stored flag, so two calls restore the original state.
            MyApp.settings.setMirrorHorizontal(!MyApp.settings.isMirrorHorizontal());
            MyApp.settings.save(settingsActivity);
            // Runs refresh() before notifying the listener, matching the order of the other
            // actions.
            this.refresh(settingsActivity);

            if (this.listener != null) {
                this.listener.onMirrorHorizontalChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 상하 반전 상태를 토글하고 저장합니다.
     */
    public void toggleMirrorV(final AppCompatActivity settingsActivity) {
        try {
            MyApp.settings.setMirrorVertical(!MyApp.settings.isMirrorVertical());
            MyApp.settings.save(settingsActivity);
            this.refresh(settingsActivity);

            if (this.listener != null) {
                this.listener.onMirrorVerticalChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 뷰어 화면 회전 각도를 180도(거꾸로) 토글하고 적용합니다.
     *
     * @param settingsActivity 설정 활동 컨텍스트
     */
    public void applyFlip(final AppCompatActivity settingsActivity) {
        try {
            // The static helper persists the change and notifies the listener itself.
            toggleFlip(settingsActivity, this.listener);
            this.refresh(settingsActivity);
        } catch (Exception e) {
        }
    }

    private void onMirrorHClick(final AppCompatActivity settingsActivity, View view) {
        toggleMirrorH(settingsActivity);
    }

    private void onMirrorVClick(final AppCompatActivity settingsActivity, View view) {
        toggleMirrorV(settingsActivity);
    }

    private void onResetClick(final AppCompatActivity settingsActivity, View view) {
        applyReset(settingsActivity);
    }

    private void onCounterClockwiseClick(final AppCompatActivity settingsActivity, View view) {
        applyCounterClockwise(settingsActivity);
    }

    private void onClockwiseClick(final AppCompatActivity settingsActivity, View view) {
        applyClockwise(settingsActivity);
    }

    private void onFlipClick(final AppCompatActivity settingsActivity, View view) {
        applyFlip(settingsActivity);
    }

    /**
     * 리스너 등록을 완료합니다.
     *
     * @param settingsActivity 설정 창 액티비티 문맥
     */
    private void bindListeners(final AppCompatActivity settingsActivity) {
        try {
            // Each button is optional; one missing id does not prevent the others from binding.
            final View btnReset = container.findViewById(R.id.btn_reset);
            if (btnReset != null) {
                btnReset.setOnClickListener(v -> onResetClick(settingsActivity, v));
            }

            final View btnCounterclockwise = container.findViewById(R.id.btn_counterclockwise);
            if (btnCounterclockwise != null) {
                btnCounterclockwise.setOnClickListener(v -> onCounterClockwiseClick(settingsActivity, v));
            }

            final View btnClockwise = container.findViewById(R.id.btn_clockwise);
            if (btnClockwise != null) {
                btnClockwise.setOnClickListener(v -> onClockwiseClick(settingsActivity, v));
            }

            final View btnTopBottom = container.findViewById(R.id.btn_top_bottom);
            if (btnTopBottom != null) {
                // The top/bottom button rotates 180 degrees; it does not set the vertical mirror.
                btnTopBottom.setOnClickListener(v -> onFlipClick(settingsActivity, v));
            }

            final View btnMirrorH = container.findViewById(R.id.btn_mirror_h);
            if (btnMirrorH != null) {
                btnMirrorH.setOnClickListener(v -> onMirrorHClick(settingsActivity, v));
            }

            final View btnMirrorV = container.findViewById(R.id.btn_mirror_v);
            if (btnMirrorV != null) {
                btnMirrorV.setOnClickListener(v -> onMirrorVClick(settingsActivity, v));
            }
        } catch (Exception e) {
        }
    }

    /**
     * 뷰어 화면 회전 각도를 180도(거꾸로) 토글하고 적용합니다.
     *
     * @param settingsActivity 설정 활동 컨텍스트
     * @param listener 상하 뒤집기 변경을 통지할 리스너
     */
    public static void toggleFlip(AppCompatActivity settingsActivity, RotationListener listener) {
        // Only exactly 180 returns to 0; any other value, for example 90, jumps to 180.
        int nextDegree = MyApp.settings.getRotationDegree() == 180 ? 0 : 180;
        setRotation(settingsActivity, nextDegree, listener);
    }

    /**
     * 화면 시계 방향 90도 회전 값을 적용합니다.
     *
     * @param settingsActivity 설정 활동 컨텍스트
     * @param listener 변경 시그널을 전달할 리스너
     */
    public static void rotateClockwise(AppCompatActivity settingsActivity, RotationListener listener) {
        // The sum is not wrapped here; setRotate stores it modulo 360, so 270 becomes 0.
        int nextDegree = MyApp.settings.getRotationDegree() + 90;
        setRotation(settingsActivity, nextDegree, listener);
    }

    /**
     * 좌우/상하 반전 상태를 모두 초기화하고 회전각도를 0도로 리셋합니다.
     *
     * @param settingsActivity 설정 활동 컨텍스트
     * @param listener 변경을 전달할 리스너
     */
    public static void resetRotation(AppCompatActivity settingsActivity, RotationListener listener) {
        // Mirror flags are cleared without their own listener callbacks; only onRotationChanged
        // fires, through setRotation.
        MyApp.settings.setMirrorHorizontal(false);
        MyApp.settings.setMirrorVertical(false);
        // This save also persists the two cleared mirror flags.
        setRotation(settingsActivity, 0, listener);
    }

    /**
     * 화면 반시계 방향 90도 회전 값을 적용합니다.
     *
     * @param settingsActivity 설정 활동 컨텍스트
     * @param listener 변경 시그널을 전달할 리스너
     */
    public static void rotateCounterClockwise(AppCompatActivity settingsActivity, RotationListener listener) {
        // The result is wrapped into 0-270, so 0 becomes 270.
        int nextDegree = ((MyApp.settings.getRotationDegree() - 90) % 360 + 360) % 360;
        setRotation(settingsActivity, nextDegree, listener);
    }

    /**
     * 화면 회전 도수를 설정에 적용하고 변경 리스너에 통지합니다.
     *
     * @param settingsActivity 설정 활동 컨텍스트
     * @param degree 설정할 회전 도수 (0, 90, 180, 270 등)
     * @param listener 변경을 전달할 리스너
     */
    public static void setRotation(AppCompatActivity settingsActivity, int degree, RotationListener listener) {
        // Static, so other screens can rotate without a panel instance; listener may be null.
        try {
            // The degree is stored modulo 360, with no other range check.
            MyApp.settings.setRotationDegree(degree);
            MyApp.settings.save(settingsActivity);
            // Notifies only after a successful save; an exception skips the notification silently.
            if (listener != null) {
                listener.onRotationChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 시계 방향 회전 동작을 수행합니다.
     *
     * @param settingsActivity 설정 활동 컨텍스트
     */
    public void applyClockwise(final AppCompatActivity settingsActivity) {
        try {
            rotateClockwise(settingsActivity, this.listener);
            this.refresh(settingsActivity);
        } catch (Exception e) {
        }
    }

    /**
     * 회전과 반전 설정을 초기화합니다.
     */
    public void applyReset(final AppCompatActivity settingsActivity) {
        try {
            resetRotation(settingsActivity, this.listener);
            this.refresh(settingsActivity);
        } catch (Exception e) {
        }
    }

    /**
     * 반시계 방향 회전 동작을 수행합니다.
     */
    public void applyCounterClockwise(final AppCompatActivity settingsActivity) {
        try {
            rotateCounterClockwise(settingsActivity, this.listener);
            this.refresh(settingsActivity);
        } catch (Exception e) {
        }
    }
}
