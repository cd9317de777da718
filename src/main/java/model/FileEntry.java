package model;

/**
 * A listed PDF as its folder path and its file name.
 */
public class FileEntry<P, N> {
	public final P path;
	public final N name;

	public FileEntry(P path, N name) {
		this.path = path;
		this.name = name;
	}
}
