package unnamed;

public final class Mail {
	
    public int index;
    public String path;
    public String title;
    public String description;
    public boolean selected;
    
    /**
     * The default title is "Untitled"; path and description start null.
     */
    public Mail() {
        title = "无标题";
        selected = false;
    }
}
