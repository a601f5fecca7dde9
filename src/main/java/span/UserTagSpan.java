package span;

/**
 * Marks a mentioned user's name in composed text.
 */
public class UserTagSpan extends TagSpan {
    private final String userId;

    public UserTagSpan(String userId, String name) {
        super(1);
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
