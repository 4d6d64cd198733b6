package unnamed;

public final class Mail {
	
    public int peerId;
    public String peerName;
    public String title;
    public String body;
    public boolean read;
    
    /**
     * The default title is "Untitled"; peerName and body start null.
     */
    public Mail() {
        title = "无标题";
        read = false;
    }
}
