// Stand-in for ZBar's Config: scanner setting names. The densities (scan stride) have no meaning for
// the zxing decoder behind this stand-in and are ignored.
package net.sourceforge.zbar;

public class Config {

    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
