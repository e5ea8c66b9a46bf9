package com.mivorio.dev230101.app214369;

/**
 * One blink: runs a step such as flipping a view's visibility; posted again and again, it makes
 * the view blink.
 */
final class BlinkRunner implements Runnable {
    private final Runnable step;

    BlinkRunner(Runnable step) {
        this.step = step;
    }

    @Override
    public void run() {
        step.run();
    }
}
