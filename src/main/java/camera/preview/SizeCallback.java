/*
 * Callback interface that receives a PreviewResult once it is ready.
 */
package camera.preview;

import camera.PreviewResult;

public interface SizeCallback {

	void onResult(PreviewResult result);

}
