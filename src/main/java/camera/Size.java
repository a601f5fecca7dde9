package camera;

/**
 * A width and height in pixels, such as a camera preview or a viewfinder.
 */
public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * This size scaled, keeping its aspect ratio, to the smallest size that covers into on both
     * sides: 1280x960 into 1280x720 stays 1280x960.
     */
    public Size scaleToCover(Size into) {
        if (width * into.height >= into.width * height) {
            return new Size(width * into.height / height, into.height);
        }
        return new Size(into.width, height * into.width / width);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
