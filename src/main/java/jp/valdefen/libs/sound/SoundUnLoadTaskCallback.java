package jp.valdefen.libs.sound;

public interface SoundUnLoadTaskCallback {
	/** Called on the main thread after the task has unloaded every slot. */
	public void onUnloadSoundSuccess(SoundUnLoadTask task);
}
