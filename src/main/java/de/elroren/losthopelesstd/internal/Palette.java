/*
 * Shared interface colours, each parsed once at class load from an RRGGBBAA hex string by
 * Color.valueOf. The setup screen and the chrome drawer read these constants directly. They are
 * mutable Color instances, so any caller that changes one changes it for every later user.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Color;

final class Palette {
    static final Color textLight = Color.valueOf("e4dcc9ff");
    static final Color textDim = Color.valueOf("a8a292ff");
    static final Color accent = Color.valueOf("efa044ff");
    static final Color cyan = Color.valueOf("65d4dfff");
    static final Color rust = Color.valueOf("a75c32ff");
    static final Color lineGray = Color.valueOf("68665dff");
    /**
     * The last two hex digits give alpha, so this tint is translucent and blends with what lies
     * beneath.
     */
    static final Color glassTint = Color.valueOf("b4aa8e66");
    static final Color shadow = Color.valueOf("030608bb");

    static {
        Color.valueOf("a29880ff");
    }

    /**
     * Many fills from here on carry alpha below ff, so panels and controls drawn with them let the
     * layer below show through.
     */
    static final Color slate = Color.valueOf("11191edc");
    static final Color slateDim = Color.valueOf("253035e8");
    static final Color steel = Color.valueOf("0b1217d8");
    static final Color steelDim = Color.valueOf("151b1ed0");
    static final Color blueSteel = Color.valueOf("25434be8");
    static final Color blueSteelLit = Color.valueOf("3b4649f4");
    static final Color iron = Color.valueOf("303a3dff");
    static final Color alert = Color.valueOf("e46548ff");
    static final Color maroon = Color.valueOf("352021e8");
    static final Color background = Color.valueOf("060b10ff");
    static final Color panelDark = Color.valueOf("151e23ff");
    /**
     * Same RGB as cyan, with much lower alpha in this and the next constant.
     */
    static final Color cyanFaint = Color.valueOf("65d4df38");
    static final Color cyanFaintest = Color.valueOf("65d4df12");
}
