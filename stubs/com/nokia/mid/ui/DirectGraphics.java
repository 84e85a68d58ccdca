// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves: only what this game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/** Drawing beyond MIDP's Graphics: colours with alpha and flipped images. */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;

    void setARGBColor(int argb);

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
