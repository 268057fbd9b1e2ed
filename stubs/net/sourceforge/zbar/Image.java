// Stand-in for ZBar's Image: a camera frame whose leading width*height bytes are the luminance
// plane (true of "Y800" and of Android's NV21 preview frames).
package net.sourceforge.zbar;

public class Image {

    final int width;
    final int height;
    final String format;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
