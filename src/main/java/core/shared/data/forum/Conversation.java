package core.shared.data.forum;

import java.util.Date;
import java.util.HashMap;

public class Conversation {
    public String id;
    public String title;
    public String authorId;
    public Date time;
    /**
     * User id to that user's struct, as the server sends it: username as bytes, icon_url as text.
     */
    public HashMap participants;
}
