package api;

public class HttpTaskUtil {

    public static boolean isRunning(HttpTasks.HttpTask task) {
        return task != null && task.isRunning();
    }

    public static void cancel(HttpTasks.HttpTask task) {
        if (task != null) {
            task.cancel();
        }
    }
}
