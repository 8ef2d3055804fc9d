package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's own Nokia UI API, which no registry serves: a Canvas that takes the
 * whole screen.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Commands can still be added here, unlike Nokia's FullCanvas, which throws on addCommand.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
