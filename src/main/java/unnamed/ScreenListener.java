package unnamed;

/**
 * How the ScreenManager drives a screen: what happens on entering, leaving and
 * resuming it, and how often its frame timer fires.
 */
public class ScreenListener {
    public boolean resetOnEnter = true;
    public boolean startTimerOnResume = true;
    public boolean suspendOnLeave = true;
    public boolean destroyOnLeave = false;
    public boolean repeatOnTimeout = true;
    /**
     * Frame timer period in milliseconds.
     */
    public int timeoutMs = 70;

    /**
     * Copies all six settings; changes made to src later are not seen.
     */
    public void setListener(ScreenListener src) {
        resetOnEnter = src.resetOnEnter;
        startTimerOnResume = src.startTimerOnResume;
        suspendOnLeave = src.suspendOnLeave;
        destroyOnLeave = src.destroyOnLeave;
        repeatOnTimeout = src.repeatOnTimeout;
        timeoutMs = src.timeoutMs;
    }
}
