/**
 * Stores copies of a URL and its text, with time starting at zero.
 */
public class LinkTag {
	String text;
	String url;
	long time;

	public LinkTag(String url, String text) {
		this.text = new String(text);
		this.url = new String(url);
	}
}
