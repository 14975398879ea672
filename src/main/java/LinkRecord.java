/**
 * Stores copies of a URL and its text; opened starts at zero.
 */
public class LinkRecord {
	String text;
	String url;
	long opened;

	public LinkRecord(String url, String text) {
		this.text = new String(text);
		this.url = new String(url);
	}
}
