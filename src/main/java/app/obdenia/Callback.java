package app.obdenia;

/**
 * Action run after the alert's confirm button is tapped.
 */
interface Callback {
    void run(); // 콜백 메서드 정의
}
