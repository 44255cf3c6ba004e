// One entry of a MenuItem: its text, checkbox value, visibility and row rectangle.
public final class MenuEntry {

	public String label;
	public int value;
	public boolean disabled, selectable;
	public int x, y, width, height;

	public MenuEntry(String iLabel) {
		this.label = iLabel;
		// Starts at -1 until a value is set.
		this.value = -1;
		this.disabled = false;
		this.selectable = true;
	}
}
