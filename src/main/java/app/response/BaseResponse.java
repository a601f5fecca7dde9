/*
 * Base for JSON reply parsers. Subclasses fill their fields in parse and call markFailed when it
 * throws. parseAs builds a subclass by reflection and then parses into it.
 */
package app.response;

public abstract class BaseResponse {

    private boolean failed = false;

    public abstract <T extends BaseResponse> T parse(String jsonData);

    public boolean isFailed() {
        return failed;
    }

    protected void markFailed(Exception e) {
        failed = true;
    }


    // factory way of a response object
    //
    public static <T extends BaseResponse> T parseAs(Class<T> responseClass, String jsonData) {
        try {
            BaseResponse response = responseClass.newInstance();
            // Needs a no-argument constructor the caller can reach; on a reflection failure null
            // is returned rather than a failed object.
            return (T)response.parse(jsonData);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }
}
