package app.response;

/**
 * Base of the poll replies: turns the server's poll codes into the states and question types
 * that the poll screens use.
 * pollStatus: 0 open, 1 stopped by its owner, 2 deleted. pollProgress: 0 not started, 1 running,
 * 2 ended. pollItemType: 1 VS, 2 subjective, 3 objective (one answer), 4 objective (several).
 */
public abstract class PollItemParser extends BaseResponse {

    /** State 1 waiting, 2 running, 3 complete, 4 stopped, 5 deleted. */
    public static int parseStatus(String status, String progress) {
        if ("1".equals(status)) {
            return 4;
        }
        if ("2".equals(status)) {
            return 5;
        }
        if ("0".equals(progress)) {
            return 1;
        }
        if ("2".equals(progress)) {
            return 3;
        }
        return 2;
    }

    /** 1 VS, 2 subjective, 3 objective; 0 for an unknown type. */
    public static int parseItemType(String pollItemType) {
        if ("4".equals(pollItemType)) {
            return 3;
        }
        if ("1".equals(pollItemType) || "2".equals(pollItemType) || "3".equals(pollItemType)) {
            return Integer.parseInt(pollItemType);
        }
        return 0;
    }

    /** True for an objective question that takes several answers. */
    public static boolean itemKind(String pollItemType) {
        return "4".equals(pollItemType);
    }
}
