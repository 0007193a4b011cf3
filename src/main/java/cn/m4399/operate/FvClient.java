package cn.m4399.operate;

/**
 * The app that asks for face verification: its id (the game key or app id) and its group (the
 * client type), reported with every face-verify request.
 */
public class FvClient {
    /**
     * Always "Android"; toString prints it along with id and group.
     */
    public final String platform = "Android";
    public final String id;
    public final String group;

    public FvClient(String id, String group) {
        this.id = id;
        this.group = group;
    }

    @Override
    public String toString() {
        return "FvClient{platform=" + platform + ", id=" + id + ", group=" + group + '}';
    }
}
