/*
 * Keeps one shared sound manager that registers every effect and music track under a numeric id
 * when it is first requested. Effects are loaded into a SoundPool up front and fired by play;
 * music is streamed by a single MediaPlayer that is created anew whenever a different track is
 * asked for, and loops until replaced or turned off. The music and effect switches and volumes are
 * plain fields read by play, while setMusicEnabled and setMusicVolume also act on the current
 * player. All loading happens in the private constructor, so the first getInstance call bears that
 * cost.
 */
package app.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.mr.anhei.MMSMS.small.Diablo3_MMSMS_Small;

import java.util.Hashtable;

public final class SoundManager
{
	//声音最大通道数
	private static final int MAX_SOUNDS = 10;	

	//采样质量
	private static final int SRC_QUALITY = 5;	
	
	public static SoundManager instance;
	
	public static boolean initialized = false;
	
	/**
	 * Music ids 0 to 8 and effect ids 30 to 69 do not overlap, so each becomes a distinct table
	 * key; SOUND_NONE shares 0 with BGM_MAIN_MENU and so looks up the main-menu track.
	 */
	public static short
								//空
								SOUND_NONE = 0,
								
								//游戏音乐
								BGM_MAIN_MENU = 0,								
								BGM_1 = 1,
								BGM_2 = 2,
								BGM_3 = 3,
								BGM_4 = 4,
								BGM_5 = 5,
								BGM_6 = 6,
								BGM_7 = 7,
								BGM_8 = 8,								
		
								//音效
								SFX_AXE_1 = 30,
								SFX_AXE_2 = 31,
								SFX_AXE_3 = 32,
								SFX_AXE_4 = 33,
								
								SFX_HIT_1 = 34,
								SFX_HIT_2 = 35,
								SFX_HIT_3 = 36,
								SFX_HIT_BREAK = 37,
								SFX_STRENG = 38,
								
								SFX_AXE_5 = 39,
								SFX_AXE_6 = 40,
								
								SFX_HIT_4 = 41,
								SFX_HIT_5 = 42,
								
								SFX_SKILL_1 = 43,
								
								SFX_XUANFENG = 44,
	
								SFX_HERO_CRY = 45,	
								
								SFX_EQUIP = 46,
								SFX_DRUG = 47,
								SFX_SYMBOL = 48,
								SFX_JEWEL =49,
								SFX_LEVEL_UP= 50,
								
								SFX_BEHIT = 51,
								
								SFX_GETUP_1= 52,
								
								SFX_POISON = 53,
								SFX_ICE	   = 54,
								SFX_YUN    = 55,
								SFX_BLOOD  = 56,
								SFX_FIRE = 57,
								
								SFX_UI_MOVE = 58,
								
								SFX_ACHIEVEMENT_FINISH = 59,
								
								SFX_GET_GOLD = 60,																								
								
								SFX_QUEST_FINISH = 61,
								
								SFX_GET_ITEM= 62,
								
								SFX_OPEN_CHEST= 63,
								
								SFX_LOADING_FLY= 64,
								
								SFX_BUTTON =65,
								
								SFX_LIGHTING = 66,
								
								SFX_LEVEL_COMPLETE = 67,
								
								SFX_ENEMY_DEFEND = 68,
								
								SFX_USE_DRUG = 69
								
								;										
	
	/**
	 * The single streaming player for background music; null when no track is loaded, and the
	 * methods that use it check for null first.
	 */
	MediaPlayer mediaPlayer;
	public int currentSoundId = -1;
	public float effectVolume = 1.0f;
	public float musicVolume = 1.0f;
    public boolean musicEnabled = true;
    public boolean effectsEnabled = true;
    /**
     * Id of the last music track asked for, -1 before any; setMusicEnabled(true) replays it.
     */
    public int playingId = -1;
    /**
     * Keys are the decimal text of each id, e.g. "45" for SFX_HERO_CRY, built the same way in
     * SoundEntry and in play.
     */
    Hashtable sounds = new Hashtable();
    
    
    /**
     * Created by a field initializer, which runs before the constructor body, so the pool already
     * exists when each SoundEntry loads into it.
     */
    SoundPool soundPool = new SoundPool(MAX_SOUNDS, AudioManager.STREAM_MUSIC, SRC_QUALITY);
	
    /**
     * 单例构造函数
     */
	private SoundManager() {		
			
		// Effects (type 1) are loaded into the pool as they are registered; music (type 0) is only
		// recorded with its path. Load failures are caught inside SoundEntry, so a missing file
		// does not stop the later registrations, and initialized is set after the last put.
		try {
			SoundEntry s;
			
			s = new SoundEntry(this, this, SFX_AXE_1, (byte) 1, "sound/axe1.wav");
			sounds.put(s.key, s);	
			
			s = new SoundEntry(this, this, SFX_AXE_2, (byte) 1, "sound/axe2.wav");
			sounds.put(s.key, s);
						
			s = new SoundEntry(this, this, SFX_AXE_3, (byte) 1, "sound/axe3.wav");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, SFX_AXE_4, (byte) 1, "sound/axe4.wav");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, SFX_HIT_1, (byte) 1, "sound/hit1.wav");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, SFX_HIT_2, (byte) 1, "sound/hit2.wav");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, SFX_HIT_3, (byte) 1, "sound/hit3.wav");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, SFX_HIT_BREAK, (byte) 1, "sound/hitbreak.wav");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, SFX_STRENG, (byte) 1, "sound/streng.wav");
			sounds.put(s.key, s);
				
			s = new SoundEntry(this, this, SFX_AXE_5, (byte) 1, "sound/axe5.wav");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, SFX_AXE_6, (byte) 1, "sound/axe6.wav");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, SFX_HIT_4, (byte) 1, "sound/hit4.wav");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, SFX_HIT_5, (byte) 1, "sound/hit5.wav");
			sounds.put(s.key, s);
				
			s = new SoundEntry(this, this, SFX_SKILL_1, (byte) 1, "sound/skill1.wav");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, SFX_XUANFENG, (byte) 1, "sound/xuanfeng.wav");
			sounds.put(s.key, s);
				
			s = new SoundEntry(this, this, SFX_HERO_CRY, (byte) 1, "sound/herocry.wav");
			sounds.put(s.key, s);
	
			s = new SoundEntry(this, this, SFX_EQUIP, (byte) 1, "sound/equip.wav");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, SFX_DRUG, (byte) 1, "sound/drug.wav");
			sounds.put(s.key, s);
	
			s = new SoundEntry(this, this, SFX_SYMBOL, (byte) 1, "sound/symbol.mp3");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, SFX_JEWEL, (byte) 1, "sound/jewel.wav");
			sounds.put(s.key, s);
				
			s = new SoundEntry(this, this, SFX_LEVEL_UP, (byte) 1, "sound/levelup.wav");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, SFX_BEHIT, (byte) 1, "sound/behit.wav");
			sounds.put(s.key, s);
				
			s = new SoundEntry(this, this, SFX_GETUP_1, (byte) 1, "sound/getup1.wav");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, SFX_POISON, (byte) 1, "sound/posion.mp3");
			sounds.put(s.key, s);
				
			s = new SoundEntry(this, this, SFX_ICE, (byte) 1, "sound/ice.ogg");
			sounds.put(s.key, s);
	
			s = new SoundEntry(this, this, SFX_YUN, (byte) 1, "sound/yun.mp3");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, SFX_BLOOD, (byte) 1, "sound/blood.mp3");
			sounds.put(s.key, s);
				
			s = new SoundEntry(this, this, SFX_FIRE, (byte) 1, "sound/fire.mp3");
			sounds.put(s.key, s);
				
			s = new SoundEntry(this, this, SFX_UI_MOVE, (byte) 1, "sound/ui_move.mp3");
			sounds.put(s.key, s);
					
			s = new SoundEntry(this, this, SFX_ACHIEVEMENT_FINISH, (byte) 1, "sound/achievement_finish.mp3");
			sounds.put(s.key, s);
				
			s = new SoundEntry(this, this, SFX_GET_GOLD, (byte) 1, "sound/getgold.wav");
			sounds.put(s.key, s);
				
			s = new SoundEntry(this, this, SFX_QUEST_FINISH, (byte) 1, "sound/quest_finish.wav");
			sounds.put(s.key, s);
	
			s = new SoundEntry(this, this, SFX_GET_ITEM, (byte) 1, "sound/getitem.wav");
			sounds.put(s.key, s);
	
			s = new SoundEntry(this, this, SFX_OPEN_CHEST, (byte) 1, "sound/openchest.wav");
			sounds.put(s.key, s);
				
			s = new SoundEntry(this, this, SFX_LOADING_FLY, (byte) 1, "sound/loadingfly.wav");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, SFX_BUTTON, (byte) 1, "sound/button.mp3");
			sounds.put(s.key, s);
				
			s = new SoundEntry(this, this, SFX_LIGHTING, (byte) 1, "sound/lighting.mp3");
			sounds.put(s.key, s);
	
			s = new SoundEntry(this, this, SFX_LEVEL_COMPLETE, (byte) 1, "sound/levelcomplete.wav");
			sounds.put(s.key, s);

			s = new SoundEntry(this, this, SFX_ENEMY_DEFEND, (byte) 1, "sound/enemy_defend.mp3");
			sounds.put(s.key, s);

			s = new SoundEntry(this, this, SFX_USE_DRUG, (byte) 1, "sound/usedrug.wav");
			sounds.put(s.key, s);
			
			//musics				
			s = new SoundEntry(this, this, BGM_MAIN_MENU, (byte) 0, "sound/mainmenu.mp3");
			sounds.put(s.key, s);					
			
			s = new SoundEntry(this, this, BGM_1, (byte) 0, "sound/1.mp3");
			sounds.put(s.key, s);	
			
			s = new SoundEntry(this, this, BGM_2, (byte) 0, "sound/2.mp3");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, BGM_3, (byte) 0, "sound/3.mp3");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, BGM_4, (byte) 0, "sound/4.mp3");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, BGM_5, (byte) 0, "sound/5.mp3");
			sounds.put(s.key, s);	
			
			s = new SoundEntry(this, this, BGM_6, (byte) 0, "sound/6.mp3");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, BGM_7, (byte) 0, "sound/7.mp3");
			sounds.put(s.key, s);
			
			s = new SoundEntry(this, this, BGM_8, (byte) 0, "sound/8.mp3");
			sounds.put(s.key, s);					
			
			initialized = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the manager, and with it every pool load, on the first call; later calls return the
	 * same object.
	 */
	public static SoundManager getInstance() 
	{
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}
	

	/**
	 * Stores the level for tracks started later and applies it at once to any current player.
	 */
	public final void setMusicVolume(float v)
	{
		musicVolume = v;
		if(mediaPlayer != null)
		{
			mediaPlayer.setVolume(v, v);
		}
	}

	/**
	 * Plays the entry registered under id; an unknown id does nothing. Music goes through a new
	 * looping MediaPlayer, effects through the shared pool.
	 */
	public final void play(int id)
	{
		if (sounds.containsKey(id + ""))
		{
			SoundEntry sound = (SoundEntry) sounds.get(id + "");
			if (sound != null)
            {
                if (sound.type == 0)
                {
                    if (musicEnabled)
                    {
                        if (mediaPlayer != null)
                        {
                            // The current player is kept only when the same track is actually
                            // playing; a paused track with the same id fails isPlaying, so it is
                            // released and restarted from the beginning, whereas resumeMusic would
                            // continue it.
                            if (id != playingId || !mediaPlayer.isPlaying())
                            {
                                playingId = id;
                                mediaPlayer.stop();
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                            else
                            {
                                return;
                            }
                        }
                        // A fresh player for each track; playingId is set before loading, so it
                        // names the track even if opening the asset fails.
                        mediaPlayer = new MediaPlayer();
                        playingId = sound.soundId;
                        try
                        {
                        	AssetManager am = Diablo3_MMSMS_Small.instance.getResources().getAssets();
                            AssetFileDescriptor afd = am.openFd(sound.path);                            
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // Offset and length select this asset's bytes from a descriptor that
                            // may span a larger file; the descriptor is closed once the source is
                            // set.
                            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            afd.close();
                            // prepare blocks until the track is ready; volume is applied after
                            // start, from the stored musicVolume.
                            mediaPlayer.prepare();
                            mediaPlayer.setLooping(true);
                            mediaPlayer.start();
                            mediaPlayer.setVolume(musicVolume, musicVolume);
                        }
                        catch (Exception ex)
                        {
                            ex.toString();
                        }
                    }
                    else
                    {
                        // Remembered, so that turning music on starts this track.
                        playingId = id;
                    }
                }                
                else
                {
                    if (effectsEnabled)
                    {
                        // Plays once (loop 0) at normal rate (1.0) with priority 0, both channels
                        // at effectVolume.
                        soundPool.play(sound.poolId, effectVolume, effectVolume, 0, 0, 1.0f);
                    }
                }
            }
		}
	}

	/**
	 * Pauses without releasing, so resumeMusic can continue from the same point.
	 */
	public final void pauseMusic()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.pause();
		}
	}


	/**
	 * Only read by later play calls; effects already sounding keep their volume.
	 */
	public final void setEffectVolume(float v)
	{
		effectVolume = v;
	}

	/**
	 * Music on or off: off stops the track that is playing, on starts the last track asked for.
	 */
	public final void setMusicEnabled(boolean on)
	{
		// Turning off releases the player but keeps playingId, so turning on rebuilds the player
		// through play and the track starts over.
		musicEnabled = on;
		if (!on)
		{
			if (mediaPlayer != null)
			{
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		else if (mediaPlayer == null && playingId >= 0)
		{
			play(playingId);
		}
	}

	/**
	 * Continues a paused track; does nothing after setMusicEnabled(false), since that leaves no
	 * player.
	 */
	public final void resumeMusic()
	{
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}
}
