/**
 * Copies link text and URL; time marks last opening, initially zero.
 */
public class LinkBubble {
	String url;
	String text;
	long time;

	public LinkBubble(String text, String url) {
		this.url = new String(url);
		this.text = new String(text);

	}
}
