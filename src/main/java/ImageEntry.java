import java.awt.Image;

/**
 * Pairs a numeric id and name with an image.
 */
class ImageEntry {
	int id;
	String name;
	Image img;

	ImageEntry(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
