package camera;

/**
 * The outcome of a preview sizing, handed to camera.preview.SizeCallback. The code reads nothing
 * from it.
 */
public class PreviewResult {
}
