package kr.co.calmerel.aViewer;

import java.util.TimerTask;

/** A timer job that switches one relay off; the relay is set before scheduling. */
public abstract class AutoOffTask extends TimerTask {
    protected int relayIndex;

    public void setRelayIndex(int relayIndex) {
        this.relayIndex = relayIndex;
    }
}
