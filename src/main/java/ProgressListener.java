/**
 * Receives a DataDownloader state code with its percent or error substate.
 */
public interface ProgressListener {
	public void onProgress(int state, int subState);
}
