import java.awt.Image;

/**
 * Pairs a numeric shift and path with an image.
 */
class ImageEntry {
	int shift;
	String path;
	Image image;

	ImageEntry(int id, String name) {
		this.shift = id;
		this.path = name;
	}
}
