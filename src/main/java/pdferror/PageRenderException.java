package pdferror;

/**
 * A page that could not be rendered; the cause is what the renderer threw.
 */
public class PageRenderException extends Exception {
	public int page;

	public PageRenderException(int page, Throwable cause) {
		super(cause);
		this.page = page;
	}
}
