/*
 * Keeps an array of screens and switches between them, routing key, pause and resume events to the
 * current one. A switch is deferred: setPending or queueScreen records a target slot, input and
 * lifecycle calls are ignored while it is pending, and the next paint performs the handover. paint
 * also drives a per-screen timer whose length and repeat behaviour come from the screen's
 * listener. initScreens must run first; until then setScreen, input, lifecycle and paint calls do
 * nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScreenManager {
    private BaseScreen[] screens;
    private int currentIndex;
    private int pendingIndex;
    private boolean pendingShow;
    private boolean paused;
    private long timeoutAt;
    int lastKey;

    public ScreenManager() {
        this.lastKey = -1;
        this.screens = null;
        this.currentIndex = -1;
        this.pendingIndex = -1;
        this.pendingShow = false;
        this.paused = false;
        this.timeoutAt = -1L;
    }

    /**
     * Only the first call takes effect. It also publishes this manager and the shared context
     * through BaseScreen statics, so screens created afterwards can reach them.
     */
    public void initScreens(int count, Object context) {
        if (this.screens != null) {
            return;
        }
        BaseScreen.manager = this;
        BaseScreen.sharedData = context;
        this.screens = new BaseScreen[count];
    }

    /**
     * Ignores calls made before initScreens, null screens, out-of-range slots and a screen equal
     * to the current occupant. An existing occupant is destroyed before it is replaced.
     */
    public void setScreen(int slot, BaseScreen screen, ScreenListener listener) {
        if (this.screens == null) {
            return;
        }
        if (screen == null) {
            return;
        }
        if (slot < 0 || slot >= this.screens.length) {
            return;
        }
        if (screen.equals(this.screens[slot])) {
            return;
        }
        screen.slot = slot;
        if (this.screens[slot] != null) {
            this.screens[slot].destroy();
            this.screens[slot] = null;
        }
        this.screens[slot] = screen;
        if (listener != null) {
            screen.listener.setListener(listener);
        }
    }

    /**
     * Has the same effect as queueScreen. A negative slot leaves nothing pending, while a slot at
     * or past the array length is cleared by paint without switching.
     */
    public void setPending(int slot, boolean show) {
        this.pendingIndex = slot;
        this.pendingShow = show;
    }

    public int getCurrent() {
        if (this.screens == null || this.currentIndex < 0) {
            return -1;
        }
        return this.currentIndex;
    }

    void queueScreen(int slot, boolean show) {
        this.pendingIndex = slot;
        this.pendingShow = show;
    }

    public void keyPressed(int keyCode) {
        if (this.screens == null) {
            return;
        }
        // Input that arrives while a switch is pending is discarded and is not delivered to either
        // screen.
        if (this.pendingIndex >= 0) {
            return;
        }
        if (this.currentIndex < 0) {
            return;
        }
        if (this.screens[this.currentIndex] == null) {
            return;
        }
        this.lastKey = keyCode;
        // Each key code maps to one bit counted from 16, so code 16 sets bit 0 and code 20 sets
        // bit 4. Codes outside 16..47 wrap, because Java masks the shift count to five bits.
        this.screens[this.currentIndex].keysHeld |= 1 << keyCode - 16;
        this.screens[this.currentIndex].onKeyDown(keyCode);
    }

    public void keyReleased(int keyCode) {
        if (this.screens == null) {
            return;
        }
        if (this.pendingIndex >= 0) {
            return;
        }
        if (this.currentIndex < 0) {
            return;
        }
        if (this.screens[this.currentIndex] == null) {
            return;
        }
        // Clears the same bit that keyPressed set for this code.
        this.screens[this.currentIndex].keysHeld &= ~(1 << keyCode - 16);
        this.screens[this.currentIndex].onKeyUp(keyCode);
    }

    public void pause() {
        if (this.screens == null) {
            return;
        }
        if (this.pendingIndex >= 0) {
            return;
        }
        if (this.currentIndex < 0) {
            return;
        }
        if (this.screens[this.currentIndex] == null) {
            return;
        }
        // Cancelling the timer first means no timeout can fire while the screen is paused.
        this.cancelTimer();
        this.screens[this.currentIndex].onVisibilityChanged(true);
    }

    public void resume() {
        if (this.screens == null) {
            return;
        }
        if (this.pendingIndex >= 0) {
            return;
        }
        if (this.currentIndex < 0) {
            return;
        }
        if (this.screens[this.currentIndex] == null) {
            return;
        }
        this.screens[this.currentIndex].onActiveChanged(true);
        if (this.screens[this.currentIndex].listener.resetOnEnter) {
            this.screens[this.currentIndex].keysHeld = 0;
            this.screens[this.currentIndex].visible = true;
        }
        // The timer restarts on resume only when the listener requests it.
        if (this.screens[this.currentIndex].listener.startTimerOnResume) {
            this.startTimer();
        }
    }

    public void paint(Graphics g) {
        if (this.screens == null) {
            return;
        }
        // A pending switch uses up the whole paint call. The timer is cancelled, the old screen
        // may be suspended or destroyed according to its listener flags, and the new screen
        // becomes current and records the old slot in previousSlot.
        if (this.pendingIndex >= 0) {
            this.cancelTimer();
            if (this.currentIndex >= 0 && this.screens[this.currentIndex] != null) {
                if (this.screens[this.currentIndex].listener.suspendOnLeave) {
                    this.screens[this.currentIndex].onVisibilityChanged(false);
                }
                if (this.screens[this.currentIndex].listener.destroyOnLeave) {
                    this.screens[this.currentIndex].destroy();
                    this.screens[this.currentIndex] = null;
                }
            }
            // When the target slot is out of range or empty, currentIndex keeps its old value, and
            // the pending request is still cleared below.
            if (this.pendingIndex < this.screens.length && this.screens[this.pendingIndex] != null) {
                this.screens[this.pendingIndex].previousSlot = this.currentIndex;
                this.currentIndex = this.pendingIndex;
                if (this.screens[this.pendingIndex].listener.resetOnEnter) {
                    this.screens[this.pendingIndex].keysHeld = 0;
                    this.screens[this.pendingIndex].visible = true;
                }
                if (this.screens[this.pendingIndex].listener.suspendOnLeave) {
                    this.screens[this.pendingIndex].onActiveChanged(false);
                }
                // Only a switch made with show set draws the back layer and starts the timer.
                if (this.pendingShow) {
                    this.screens[this.pendingIndex].renderBack(g);
                    this.startTimer();
                }
            }
            this.pendingIndex = -1;
            return;
        }
        // A timeoutAt of -1 means no timer is running. The difference test trips once the current
        // time passes timeoutAt; e.g. a timer set at 1000 with timeoutMs 500 fires on the first
        // paint after 1500.
        if (this.currentIndex >= 0 && this.timeoutAt >= 0L) {
            final long currentTimeMillis = System.currentTimeMillis();
            if (this.timeoutAt - currentTimeMillis < 0L) {
                this.screens[this.currentIndex].renderFront(g);
                // A repeating screen redraws its back layer and re-arms the timer from the current
                // time; any other screen leaves the timer off after it fires once.
                if (this.screens[this.currentIndex].listener.repeatOnTimeout) {
                    this.screens[this.currentIndex].renderBack(g);
                    this.startTimer();
                } else {
                    this.cancelTimer();
                }
                if (this.screens[this.currentIndex].visible) {
                    this.screens[this.currentIndex].onShow();
                }
            }
        }
    }

    /**
     * Reads the current screen's listener, so currentIndex must point at a filled slot whenever
     * this is called.
     */
    private void startTimer() {
        this.timeoutAt = System.currentTimeMillis() + this.screens[this.currentIndex].listener.timeoutMs;
    }

    private void cancelTimer() {
        this.timeoutAt = -1L;
    }
}
