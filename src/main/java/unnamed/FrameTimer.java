package unnamed;

/**
 * Frame Rate Timer - Calculates FPS and tracks timing information
 */
public class FrameTimer {
    private int intervalMs = 1000;
    private int frameCount;
    private float fps;
    private long startTime;
    private long lastTime;
    private int deltaMs;
    private float deltaSeconds;

    public FrameTimer() {
        reset();
    }

    /**
     * Reset timer state
     */
    public void reset() {
        frameCount = 0;
        fps = 0.0f;
        // Both marks start at the reset moment, so the first delta and the first fps window are
        // measured from here.
        startTime = lastTime = System.currentTimeMillis();
        deltaMs = 0;
        deltaSeconds = 0.0f;
    }

    /**
     * Get time elapsed since last update in milliseconds
     * @return delta time in milliseconds
     */
    public int getDeltaMs() {
        return deltaMs;
    }

    /**
     * Update FPS calculation - call once per frame
     */
    public void update() {
        long nowTime = System.currentTimeMillis();
        deltaMs = (int)(nowTime - lastTime);
        deltaSeconds = deltaMs * 0.001f;
        lastTime = nowTime;

        frameCount++;

        // Calculate FPS when interval is elapsed
        if ((nowTime - startTime) > intervalMs) {
            if ((nowTime - startTime) > 0) {
                fps = frameCount * 1000.0f / (nowTime - startTime);
            }
            frameCount = 0;
            startTime = nowTime;
        }
    }
}
