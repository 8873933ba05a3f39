/*
 * Holds one registered sound's id, asset path and type, and for any type but 0 loads the asset
 * into the given manager's SoundPool at once, keeping the pool id; type 0 (music) gets pool id -1
 * and is streamed by path later.
 */
package app.sound;

import android.content.res.AssetFileDescriptor;

import platform.ui.core.Platform;

public final class SoundEntry
{
    public int soundId;
    
    public int poolId;
    
    public String path;
    
    public byte type;
    
    final SoundManager owner;
    
    public String key;
    
    
    public SoundEntry(SoundManager manager, SoundManager soundSource, int soundId, byte type, String path)
    {
    	owner = manager;
    	
        this.soundId = soundId;
        this.type = type;
        this.path = path;
		this.key = "" + this.soundId;

		if (this.type == 0)
		{
			poolId = -1;
		}
		else 
		{
			try
			{
				Platform.init();
				AssetFileDescriptor afd = Platform.context.getAssets().openFd(this.path);
				this.poolId = soundSource.soundPool.load(afd, 1);
				afd.close();
			} 
			catch (Exception e) 
			{
				// If opening or loading fails, poolId keeps Java's default 0.
				e.toString();
			}
		}
    }

}
