import java.awt.Image;

/**
 * Pairs a numeric shift and path with an image.
 */
class ImageEntry {
	int shift;
	String path;
	Image image;

	ImageEntry(int shift, String path) {
		this.shift = shift;
		this.path = path;
	}
}
